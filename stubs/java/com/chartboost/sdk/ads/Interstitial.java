package com.chartboost.sdk.ads;

import com.chartboost.sdk.callbacks.InterstitialCallback;

/** Stand-in for Chartboost's Interstitial (not the real SDK): a dialog, see FullscreenAd. */
public class Interstitial extends FullscreenAd {
    public Interstitial(String location, InterstitialCallback callback, Object mediation) {
        super(location, callback);
    }
}
