package com.dalletor.hexblockspuzzle;

import com.dalletor.common.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

/**
 * Starts the AdMob SDK and holds what all AdMob ads share: the one ad request they load with and
 * the app-muted setting.
 */
public class AdMobShared {
    public static final String COMBINED_TAG = "[==ADS==][==ADMOB==]";

    public static final AdRequest adReq = new AdRequest.Builder().build();

    public static boolean isMuted = false;

    /**
     * GameAds hears of the start from the SDK's callback. The muted setting is applied again
     * there, since it may have been set before the SDK started.
     */
    public static void init() {
        try {
            Utils.printDebugWithTag(COMBINED_TAG, "MobileAds.initialize()...");
            MobileAds.initialize(GameAds.mainActivity.getApplicationContext(), initializationStatus -> {
                try {
                    Utils.printDebugWithTag(COMBINED_TAG, "AdMob initialized");
                    MobileAds.setAppMuted(isMuted);
                    GameAds.on_ad_network_initialized(GameAds.ADE_NETWORK_ADMOB);
                } catch (Throwable t) {
                    Utils.printExceptionWithTag(COMBINED_TAG, t);
                }
            });
        } catch (Throwable t) {
            Utils.printExceptionWithTag(COMBINED_TAG, t);
        }
    }

    public static void setAppMuted(boolean muted) {
        try {
            isMuted = muted;
            MobileAds.setAppMuted(muted);
        } catch (Throwable t) {
            Utils.printExceptionWithTag(COMBINED_TAG, t);
        }
    }

    /**
     * A no-fill only means no ad was available, so it is not serious.
     */
    public static boolean is_LoadAdError_serious(LoadAdError error) {
        return error.getCode() != AdRequest.ERROR_CODE_NO_FILL;
    }
}
