package com.google.android.gms.ads.initialization;

/** Stand-in for the AdMob SDK's OnInitializationCompleteListener (not the real SDK). */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
