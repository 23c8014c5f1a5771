package com.google.android.gms.ads.initialization;

/** Stand-in for the AdMob SDK's InitializationStatus (not the real SDK): carries nothing. */
public class InitializationStatus {
}
