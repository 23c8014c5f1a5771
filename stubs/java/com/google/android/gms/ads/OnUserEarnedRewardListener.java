package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

/** Stand-in for the AdMob SDK's OnUserEarnedRewardListener (not the real SDK). */
public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem item);
}
