package com.chartboost.sdk.ads;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.callbacks.InterstitialCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

import java.util.UUID;

/**
 * Stand-in base of Chartboost's full-screen ads (not the real SDK): cache() answers on the main
 * looper, show() puts up a dialog on the context given to Chartboost.startWithAppId, and its
 * "Close" button ends the ad (watched to the end) and dismisses it.
 */
abstract class FullscreenAd {
    private final String location;
    private final InterstitialCallback callback;
    /** Id of the cached ad, null while none is cached. */
    private String adID;

    FullscreenAd(String location, InterstitialCallback callback) {
        this.location = location;
        this.callback = callback;
    }

    public void cache() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (Chartboost.noFill) {
                callback.onAdLoaded(new CacheEvent(null), new CacheError(CacheError.Code.NO_AD_FOUND));
            } else {
                adID = UUID.randomUUID().toString();
                callback.onAdLoaded(new CacheEvent(adID), null);
            }
        });
    }

    public boolean isCached() { return adID != null; }

    public void clearCache() { adID = null; }

    public void show() {
        final String id = adID;
        if (id == null) {
            callback.onAdShown(new ShowEvent(null), new ShowError(ShowError.Code.NO_CACHED_AD));
            return;
        }
        adID = null;
        callback.onAdRequestedToShow(new ShowEvent(id));
        new AlertDialog.Builder(Chartboost.context)
                .setMessage("Chartboost " + getClass().getSimpleName() + " ad (" + location + ")")
                .setCancelable(false)
                .setPositiveButton("Close", (dialog, which) -> {
                    onWatched(id);
                    callback.onAdDismiss(new DismissEvent(id));
                })
                .show();
        callback.onAdShown(new ShowEvent(id), null);
        callback.onImpressionRecorded(new ImpressionEvent(id));
    }

    /** Runs when the ad was watched to its end, before the dismissal. */
    void onWatched(String id) {}
}
