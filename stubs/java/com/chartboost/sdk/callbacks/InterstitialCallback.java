package com.chartboost.sdk.callbacks;

import com.chartboost.sdk.events.DismissEvent;

/** Stand-in for Chartboost's interstitial callback (not the real SDK): adds the dismissal. */
public interface InterstitialCallback extends AdCallback {
    void onAdDismiss(DismissEvent event);
}
