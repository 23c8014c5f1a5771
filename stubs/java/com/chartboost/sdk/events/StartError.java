package com.chartboost.sdk.events;

/** Stand-in for Chartboost's StartError (not the real SDK); the stand-in never produces it. */
public class StartError {
    public enum Code { INTERNAL }

    private final Code code;

    public StartError(Code code) { this.code = code; }

    public Code getCode() { return code; }
}
