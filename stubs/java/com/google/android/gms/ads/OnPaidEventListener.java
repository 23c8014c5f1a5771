package com.google.android.gms.ads;

/** Stand-in for the AdMob SDK's OnPaidEventListener (not the real SDK). */
public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
