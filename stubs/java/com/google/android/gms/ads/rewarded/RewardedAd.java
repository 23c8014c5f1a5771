package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandInFullScreenAd;

/** Stand-in for the AdMob SDK's RewardedAd (not the real SDK): a dialog; closing it is watching to the end and grants a reward of 1, unless MobileAds.closedEarly is set. */
public class RewardedAd extends StandInFullScreenAd {
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        answer(callback, new RewardedAd());
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        showDialog(activity, MobileAds.closedEarly ? null : () -> listener.onUserEarnedReward(new RewardItem(1)));
    }
}
