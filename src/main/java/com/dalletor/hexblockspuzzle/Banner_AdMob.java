/*
 * Drives an AdMob AdView through UniBanner's hooks. initImpl builds the view with the unit id and
 * a fixed banner size and hands it to setView; reloadImpl loads the shared request into that same
 * view, and the AdListener reports the result back through onLoaded or onFailed. Pause, resume and
 * destroy forward to the AdView, while resize, show, hide and expire do nothing here.
 */
package com.dalletor.hexblockspuzzle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/**
 * AdMob banner on top of UniBanner. The AdView is made once in initImpl and reloaded in place.
 */
public class Banner_AdMob extends UniBanner {

    private final String unitId;
    private AdView adView;

    Banner_AdMob(String unitId) {
        this.unitId = unitId;
        setTag("[==ADMOB==]");
    }

    @Override
    void initImpl(final float width, final float height) {
        // The width and height arguments are not used; AdSize.BANNER fixes the size.
        adView = new AdView(GameAds.mainActivity);
        adView.setAdUnitId(unitId);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                try {
                    logMsg("AdListener.onAdLoaded()");
                    onLoaded();
                } catch (Throwable t) {
                    logException(t);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                try {
                    String msg = "AdListener.onAdFailedToLoad(): " + adError.getMessage();
                    // A no-fill is logged as a plain message and anything else as an error, but
                    // both reach onFailed.
                    if (AdMobShared.is_LoadAdError_serious(adError))
                        logErr(msg);
                    else
                        logMsg(msg);

                    onFailed(adError.getMessage());
                } catch (Throwable t) {
                    logException(t);
                }
            }
        });
        setView(adView);
    }

    @Override
    void onResizeImpl(final float width, final float height) {
    }

    @Override
    void reloadImpl() {
        adView.loadAd(AdMobShared.adReq);
    }

    @Override
    void pauseImpl() {
        adView.pause();
    }

    @Override
    void resumeImpl() {
        adView.resume();
    }

    @Override
    void destroyImpl() {
        adView.destroy();
        // With adView cleared, the reload, pause and resume hooks need initImpl to run again
        // before they are called.
        adView = null;
    }

    @Override
    void onShownImpl() {
    }

    @Override
    void onHideImpl() {
    }

    @Override
    protected void expireImpl() {
    }
}
