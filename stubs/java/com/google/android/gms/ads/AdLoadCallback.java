package com.google.android.gms.ads;

/** Stand-in for the AdMob SDK's AdLoadCallback (not the real SDK): the answer to a full-screen ad load. */
public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {}

    public void onAdFailedToLoad(LoadAdError error) {}
}
