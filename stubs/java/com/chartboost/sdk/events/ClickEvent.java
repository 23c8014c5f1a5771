package com.chartboost.sdk.events;

/** Stand-in for Chartboost's ClickEvent (not the real SDK): names the ad. */
public class ClickEvent {
    private final String adID;

    public ClickEvent(String adID) { this.adID = adID; }

    public String getAdID() { return adID; }
}
