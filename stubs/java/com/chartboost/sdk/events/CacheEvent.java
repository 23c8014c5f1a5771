package com.chartboost.sdk.events;

/** Stand-in for Chartboost's CacheEvent (not the real SDK): names the ad. */
public class CacheEvent {
    private final String adID;

    public CacheEvent(String adID) { this.adID = adID; }

    public String getAdID() { return adID; }
}
