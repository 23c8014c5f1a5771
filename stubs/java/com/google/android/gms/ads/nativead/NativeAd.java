package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.MediaContent;

/** Stand-in for the AdMob SDK's NativeAd (not the real SDK): no assets beyond its media content, no rating. */
public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    private final MediaContent mediaContent = new MediaContent();

    public Double getStarRating() { return null; }

    public MediaContent getMediaContent() { return mediaContent; }

    public void destroy() {}
}
