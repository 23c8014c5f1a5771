package com.unity3d.ads;

/** Stand-in for Unity Ads' initialization listener (not the real SDK). */
public interface IUnityAdsInitializationListener {
    void onInitializationComplete();

    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
