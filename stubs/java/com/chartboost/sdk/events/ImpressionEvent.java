package com.chartboost.sdk.events;

/** Stand-in for Chartboost's ImpressionEvent (not the real SDK): names the ad. */
public class ImpressionEvent {
    private final String adID;

    public ImpressionEvent(String adID) { this.adID = adID; }

    public String getAdID() { return adID; }
}
