package com.chartboost.sdk.events;

/** Stand-in for Chartboost's ShowEvent (not the real SDK): names the ad. */
public class ShowEvent {
    private final String adID;

    public ShowEvent(String adID) { this.adID = adID; }

    public String getAdID() { return adID; }
}
