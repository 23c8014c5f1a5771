/*
 * Adapts a Chartboost interstitial to the UniInterstitial lifecycle. initImpl builds the SDK
 * object with a callback that forwards load, show and dismiss events to onLoaded, onFailed,
 * onOpened and onClosed, and the other Impl methods call show, cache and clearCache on it. The two
 * counters cacheId and showId let reloadImpl tell whether the SDK already holds an ad fetched
 * after the last show, so it can report loaded without requesting another. initImpl must run
 * before the other Impl methods, since they use the object it creates.
 */
package com.dalletor.hexblockspuzzle;

import com.chartboost.sdk.ads.Interstitial;
import com.chartboost.sdk.callbacks.InterstitialCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickError;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

public class Interstitial_Chartboost extends UniInterstitial
{
    Interstitial chartBoostInter;
    
    /**
     * Counts successful loads since initImpl; showId copies it when an ad opens, so cacheId >
     * showId means a load has completed since the last show.
     */
    private int cacheId = 0;
    private int showId = 0;
    
    Interstitial_Chartboost()
    {
        setTag("[==CHARTBOOST==]");
    }
    
    @Override
    protected boolean initImpl()
    {
        cacheId = 0;
        showId = 0;
        
        chartBoostInter = new Interstitial("Default", new InterstitialCallback()
        {
            @Override
            public void onAdDismiss(DismissEvent event)
            {
                try {
                    logMsg("onAdDismiss: id = " + event.getAdID());
                    onClosed();
                } catch (Throwable e) {
                    logException(e);
                }
            }
            
            @Override
            public void onAdLoaded(CacheEvent event, CacheError e)
            {
                try {
                    if (e == null)
                    {
                        logMsg("onAdLoaded: id = " + event.getAdID());
                        cacheId++;
                        onLoaded();
                    }
                    else
                    {
                        // A cache error goes to onFailed with the SDK error code name in the
                        // message, and cacheId is not advanced.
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
                    if (e == null)
                    {
                        // Marks every load counted so far as consumed by this show.
                        showId = cacheId;
                        logMsg("onAdShown: id = " + event.getAdID());
                        onOpened();
                    }
                    else
                    {
                        logErr("onAdShown: id = " + event.getAdID() + " FAILED: " + e.getCode().name());
                        // A show error goes to onClosed rather than onFailed.
                        onClosed();
                    }
                } catch (Throwable ex) {
                    logException(ex);
                }
            }
            
            @Override
            public void onAdClicked(ClickEvent event, ClickError e)
            {
                try {
                    if (e == null)
                    {
                        logMsg("onAdClicked: id = " + event.getAdID());
                    }
                    else
                    {
                        logErr("onAdClicked: id = " + event.getAdID() + " FAILED: " + e.getCode().name());
                    }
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
        
        return true;
    }
    
    @Override
    protected void destroyImpl()
    {
        // After this the field is null, so show, reload and expire need a fresh initImpl first.
        chartBoostInter = null;
    }
    
    @Override
    protected void showImpl()
    {
        chartBoostInter.show();
    }
    
    @Override
    protected void reloadImpl()
    {
        // Worked case: after two loads and a show, cacheId = showId = 2, so cache() is requested;
        // if the SDK then delivers another ad on its own, cacheId becomes 3, and while isCached()
        // holds, the next reload reports onLoaded without a new request.
        if( (cacheId > showId) && chartBoostInter.isCached() ) //may be auto-cached
        {
            logMsg("choosing not to load because already auto-loaded!");
            onLoaded();
        }
        else
        {
            chartBoostInter.cache();
        }
    }
    
    @Override
    protected void expireImpl()
    {
        chartBoostInter.clearCache();
    }
    
}
