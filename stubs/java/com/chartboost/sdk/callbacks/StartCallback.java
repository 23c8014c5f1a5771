package com.chartboost.sdk.callbacks;

import com.chartboost.sdk.events.StartError;

/** Stand-in for Chartboost's start callback (not the real SDK): a null error means started. */
public interface StartCallback {
    void onStartCompleted(StartError error);
}
