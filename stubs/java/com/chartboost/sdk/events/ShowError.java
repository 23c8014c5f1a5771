package com.chartboost.sdk.events;

/** Stand-in for Chartboost's ShowError (not the real SDK): show without a cached ad. */
public class ShowError {
    public enum Code { NO_CACHED_AD }

    private final Code code;

    public ShowError(Code code) { this.code = code; }

    public Code getCode() { return code; }
}
