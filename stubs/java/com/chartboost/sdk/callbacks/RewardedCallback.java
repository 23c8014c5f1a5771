package com.chartboost.sdk.callbacks;

import com.chartboost.sdk.events.RewardEvent;

/** Stand-in for Chartboost's rewarded callback (not the real SDK): adds the reward. */
public interface RewardedCallback extends InterstitialCallback {
    void onRewardEarned(RewardEvent event);
}
