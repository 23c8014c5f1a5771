package com.chartboost.sdk.events;

/** Stand-in for Chartboost's CacheError (not the real SDK): the no-fill answer to a cache. */
public class CacheError {
    public enum Code { NO_AD_FOUND }

    private final Code code;

    public CacheError(Code code) { this.code = code; }

    public Code getCode() { return code; }
}
