package com.chartboost.sdk.callbacks;

/** Stand-in for Chartboost's banner callback (not the real SDK). */
public interface BannerCallback extends AdCallback {
}
