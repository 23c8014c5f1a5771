package com.google.android.gms.ads;

/** Stand-in for the AdMob SDK's FullScreenContentCallback (not the real SDK). */
public abstract class FullScreenContentCallback {
    public void onAdClicked() {}

    public void onAdDismissedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError error) {}

    public void onAdImpression() {}

    public void onAdShowedFullScreenContent() {}
}
