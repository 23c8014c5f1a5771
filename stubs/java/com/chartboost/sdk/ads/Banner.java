package com.chartboost.sdk.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.callbacks.BannerCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

import java.util.UUID;

/**
 * Stand-in for Chartboost's Banner (not the real SDK): a plain view of the banner size; cache()
 * answers on the main looper and show() reports the cached ad shown.
 */
public class Banner extends FrameLayout {
    public enum BannerSize {
        STANDARD(320, 50);

        private final int width;
        private final int height;

        BannerSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private final BannerCallback callback;
    /** Id of the cached ad, null while none is cached. */
    private String adID;

    public Banner(Context context, String location, BannerSize size, BannerCallback callback, Object mediation) {
        super(context);
        this.callback = callback;
        final float density = context.getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (size.width * density));
        setMinimumHeight((int) (size.height * density));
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

    public void show() {
        if (adID == null) {
            callback.onAdShown(new ShowEvent(null), new ShowError(ShowError.Code.NO_CACHED_AD));
            return;
        }
        callback.onAdRequestedToShow(new ShowEvent(adID));
        callback.onAdShown(new ShowEvent(adID), null);
        callback.onImpressionRecorded(new ImpressionEvent(adID));
    }

    public void clearCache() { adID = null; }

    /** Drops the cached ad and takes the view out of its parent. */
    public void detach() {
        adID = null;
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
    }
}
