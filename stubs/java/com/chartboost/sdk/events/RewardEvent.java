package com.chartboost.sdk.events;

/** Stand-in for Chartboost's RewardEvent (not the real SDK): names the ad and the amount earned. */
public class RewardEvent {
    private final String adID;
    private final int reward;

    public RewardEvent(String adID, int reward) { this.adID = adID; this.reward = reward; }

    public String getAdID() { return adID; }

    public int getReward() { return reward; }
}
