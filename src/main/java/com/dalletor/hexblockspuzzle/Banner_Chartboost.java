/*
 * Adapts a Chartboost Banner to UniBanner's hooks. reloadImpl only caches an ad, and the result
 * comes back through onAdLoaded, which reports success to onLoaded and failure to onFailed; every
 * other callback just logs. Display is kept apart from loading: onShownImpl draws what was cached,
 * expireImpl drops the cache, and the next reloadImpl caches afresh. Pause, resume, resize and
 * hide need nothing from this banner and are left empty. Each callback catches its own exceptions,
 * so a failure inside one is logged instead of escaping into the SDK.
 */
package com.dalletor.hexblockspuzzle;

import com.chartboost.sdk.ads.Banner;
import com.chartboost.sdk.callbacks.BannerCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickError;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

/**
 * Standard banner on the Chartboost "Default" location. The Banner view is built in initImpl and
 * placed through setView; a cached banner is drawn only after show(), which onShownImpl calls.
 * chartBoostBanner is used without a null check, so it is valid only between initImpl and
 * destroyImpl.
 */
public class Banner_Chartboost extends UniBanner
{
    private Banner chartBoostBanner;
    
    Banner_Chartboost()
    {
        setTag("[==CHARTBOOST==]");
    }
    
    @Override
    void initImpl(final float width, final float height)
    {
        // The width and height arguments are not used: the location is fixed as "Default", the
        // size as STANDARD, and the constructor's last argument is passed as null.
        chartBoostBanner = new Banner(GameAds.mainActivity, "Default", Banner.BannerSize.STANDARD, new BannerCallback()
        {
            @Override
            public void onAdLoaded(CacheEvent event, CacheError e)
            {
                try {
                    // A null CacheError means the cache succeeded; only then is the banner
                    // reported as loaded.
                    if (e == null)
                    {
                        logMsg("onAdLoaded: id = " + event.getAdID());
                        onLoaded();
                    }
                    else
                    {
                        // The failure message carries the ad id and the name of the error code.
                        onFailed("onAdLoaded: id = " + event.getAdID() + " FAILED: " + e.getCode().name());
                    }
                } catch (Throwable ex) {
                    logException(ex);
                }
            }
            
            @Override
            public void onAdRequestedToShow(ShowEvent event)
            {
                try {
                    logMsg("onAdRequestedToShow: id = " + event.getAdID());
                } catch (Throwable e) {
                    logException(e);
                }
            }
            
            @Override
            public void onAdShown(ShowEvent event, ShowError e)
            {
                try {
                    // Show and click errors are only logged here; they are not passed on through
                    // onFailed.
                    if (e == null)
                        logMsg("onAdShown: id = " + event.getAdID());
                    else
                        logErr("onAdShown: id = " + event.getAdID() + " FAILED: " + e.getCode().name());
                } catch (Throwable ex) {
                    logException(ex);
                }
            }
            
            @Override
            public void onAdClicked(ClickEvent event, ClickError e)
            {
                try {
                    if (e == null)
                        logMsg("onAdClicked: id = " + event.getAdID());
                    else
                        logErr("onAdClicked: id = " + event.getAdID() + " FAILED: " + e.getCode().name());
                } catch (Throwable ex) {
                    logException(ex);
                }
            }
            
            @Override
            public void onImpressionRecorded(ImpressionEvent event)
            {
                try {
                    logMsg("onImpressionRecorded: id = " + event.getAdID());
                } catch (Throwable e) {
                    logException(e);
                }
            }
        }, null);
        
        setView(chartBoostBanner);
    }
    
    @Override
    void onResizeImpl(final float width, final float height)
    {
    }
    
    @Override
    void reloadImpl()
    {
        // Fetches an ad without drawing it; the outcome arrives later through onAdLoaded.
        chartBoostBanner.cache();
    }
    
    @Override
    void onShownImpl()
    {
        // Draws whatever ad was cached before.
        chartBoostBanner.show();
    }
    
    @Override
    void onHideImpl()
    {
    }
    
    @Override
    void pauseImpl()
    {
    }
    
    @Override
    void resumeImpl()
    {
    }
    
    @Override
    void destroyImpl()
    {
        // detach is called while the reference is still held; afterwards the field is cleared and
        // every other hook needs initImpl again.
        chartBoostBanner.detach();
        chartBoostBanner = null;
    }
    
    @Override
    protected void expireImpl()
    {
        // Drops the cached ad, so a later show needs a fresh reloadImpl first.
        chartBoostBanner.clearCache();
    }
}
