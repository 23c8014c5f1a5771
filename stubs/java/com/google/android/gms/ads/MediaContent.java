package com.google.android.gms.ads;

/** Stand-in for the AdMob SDK's MediaContent (not the real SDK): has video when MobileAds.nativeHasVideo was set at load. */
public class MediaContent {
    private final boolean video = MobileAds.nativeHasVideo;

    public boolean hasVideoContent() { return video; }
}
