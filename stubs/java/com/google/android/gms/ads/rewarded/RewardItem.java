package com.google.android.gms.ads.rewarded;

/** Stand-in for the AdMob SDK's RewardItem (not the real SDK): the amount a rewarded ad grants. */
public class RewardItem {
    private final int amount;

    public RewardItem(int amount) { this.amount = amount; }

    public int getAmount() { return amount; }
}
