/*
 * Starts the Unity Ads SDK with GameAds.mainActivity after checking device support and a minimum
 * Android API level of 21. isSetup records that initialisation was started and is reset if
 * starting it throws. Completion is reported later to GameAds through the listener, while failure
 * is only logged.
 */
package com.dalletor.hexblockspuzzle;

import android.os.Build;

import com.dalletor.common.Utils;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;

public class UnityAdsShared {

    /**
     * Parameters
     **/
    public static final String COMBINED_TAG = "[==ADS==][==UNITY==]";
    public static final String TAG = "[==UNITY==]";

    /**
     * True once initialize has been called without throwing, even before or without the completion
     * callback.
     */
    public static boolean isSetup = false;

    public static void init() {

        try {

            // On unsupported devices the method returns early and isSetup stays false.
            if (!UnityAds.isSupported()) {
                Utils.printErrorWithTag(
                        COMBINED_TAG,
                        "UnityAds are not supported on this device!");
                return;
            }

            int apiVersion = Build.VERSION.SDK_INT;
            // LOLLIPOP is API level 21; below it the method returns and isSetup stays false.
            if (apiVersion < Build.VERSION_CODES.LOLLIPOP) {
                Utils.printDebugWithTag(
                        COMBINED_TAG,
                        "Disabling Unity because API version " + apiVersion + " is less then required version 21");
                return;
            }
            // Set before initialize, so the catch below can undo it if that call throws.
            isSetup = true;
            // The SDK's debug output follows GameAds' debug flag.
            if (GameAds.inDebugMode) {
                UnityAds.setDebugMode(true);
            }
            UnityAds.initialize(GameAds.mainActivity,
                    "UNITY_GAME_ID",
                AdConsts.UNITY_ADS_TEST_MODE,
                new IUnityAdsInitializationListener() {

                    @Override
                    public void onInitializationComplete() {

                        try {
                            // This is the only path by which GameAds learns that the Unity network
                            // is ready.
                            GameAds.on_ad_network_initialized(GameAds.ADE_NETWORK_UNITY);
                            Utils.printDebugWithTag(
                                    COMBINED_TAG,
                                    "version is " + UnityAds.getVersion());
                        } catch (Throwable t) {
                            Utils.printExceptionWithTag(
                                    COMBINED_TAG,
                                    t);
                        }
                    }

                    @Override
                    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                        // Failure is only logged with its error kind and message; isSetup stays
                        // true and GameAds is not told.
                        Utils.printErrorWithTag(
                                COMBINED_TAG,
                                "Error initializing SDK: " + error.toString() + "," + message);
            }});

        } catch(Throwable t) {
            isSetup = false;
            Utils.printExceptionWithTag(
                    COMBINED_TAG,
                    t);
        }
    }
}
