package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

/** Stand-in for the AdMob SDK's InterstitialAdLoadCallback (not the real SDK). */
public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
