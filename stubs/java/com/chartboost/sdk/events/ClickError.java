package com.chartboost.sdk.events;

/** Stand-in for Chartboost's ClickError (not the real SDK); the stand-in never produces it. */
public class ClickError {
    public enum Code { INTERNAL }

    private final Code code;

    public ClickError(Code code) { this.code = code; }

    public Code getCode() { return code; }
}
