package com.unity3d.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Unity Ads SDK (not the real SDK): initialize and load answer on the main looper,
 * show() puts up a dialog whose "Close" button completes the ad.
 */
public class UnityAds {
    public enum UnityAdsInitializationError { INTERNAL_ERROR }

    public enum UnityAdsLoadError { NO_FILL }

    public enum UnityAdsShowError { NOT_READY }

    public enum UnityAdsShowCompletionState { COMPLETED }

    /** Stand-in setting for tests: when true, every load() answers UnityAdsLoadError.NO_FILL. */
    public static boolean noFill = false;

    /** Placements loaded and not shown yet. */
    private static final Set<String> loaded = new HashSet<>();

    public static boolean isSupported() { return true; }

    public static String getVersion() { return "stand-in"; }

    /** The stand-in has no debug output. */
    public static void setDebugMode(boolean debugMode) {}

    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitializationComplete);
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (noFill) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No fill");
            } else {
                loaded.add(placementId);
                listener.onUnityAdsAdLoaded(placementId);
            }
        });
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        if (!loaded.remove(placementId)) {
            listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Placement not loaded");
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage("Unity ad (" + placementId + ")")
                .setCancelable(false)
                .setPositiveButton("Close", (dialog, which) ->
                        listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED))
                .show();
        listener.onUnityAdsShowStart(placementId);
    }
}
