package com.chartboost.sdk.ads;

import com.chartboost.sdk.callbacks.RewardedCallback;
import com.chartboost.sdk.events.RewardEvent;

/** Stand-in for Chartboost's Rewarded (not the real SDK): a dialog, see FullscreenAd; closing it earns a reward of 1. */
public class Rewarded extends FullscreenAd {
    private final RewardedCallback callback;

    public Rewarded(String location, RewardedCallback callback, Object mediation) {
        super(location, callback);
        this.callback = callback;
    }

    @Override
    void onWatched(String id) {
        callback.onRewardEarned(new RewardEvent(id, 1));
    }
}
