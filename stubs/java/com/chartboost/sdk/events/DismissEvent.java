package com.chartboost.sdk.events;

/** Stand-in for Chartboost's DismissEvent (not the real SDK): names the ad. */
public class DismissEvent {
    private final String adID;

    public DismissEvent(String adID) { this.adID = adID; }

    public String getAdID() { return adID; }
}
