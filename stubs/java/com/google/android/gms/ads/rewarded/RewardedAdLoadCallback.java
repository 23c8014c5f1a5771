package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

/** Stand-in for the AdMob SDK's RewardedAdLoadCallback (not the real SDK). */
public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd> {
}
