/*
 * Adapts a Chartboost rewarded ad to the UniInterstitial lifecycle in the same way as the plain
 * Chartboost adapter, with the reward flags set in the constructor and an extra callback that
 * passes the SDK reward amount to onReward. initImpl creates the SDK object and resets the
 * counters. showImpl, reloadImpl and expireImpl call show, cache and clearCache on that object, so
 * they must run after initImpl and not after destroyImpl. cacheId and showId let reloadImpl skip a
 * request when an ad loaded after the last show is still cached.
 */
package com.dalletor.hexblockspuzzle;

import com.chartboost.sdk.ads.Rewarded;
import com.chartboost.sdk.callbacks.RewardedCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickError;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.RewardEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

public class Interstitial_Chartboost_Reward extends UniInterstitial
{
    private Rewarded chartBoostRewarded;
    
    /**
     * Counts successful loads since initImpl; showId copies it when an ad opens, so cacheId >
     * showId means a load has completed since the last show.
     */
    private int cacheId = 0;
    private int showId = 0;
    
    Interstitial_Chartboost_Reward()
    {
        isReward = true;
        needsConfirmDlg = true;
        setRewTag("[==CHARTBOOST==]");
    }
    
    @Override
    protected boolean initImpl()
    {
        cacheId = 0;
        showId = 0;
        
        chartBoostRewarded = new Rewarded("Default", new RewardedCallback()
        {
            public void onRewardEarned(RewardEvent event)
            {
                try {
                    // The amount is forwarded to onReward as the SDK reports it, with no check or
                    // default.
                    int reward = event.getReward();  // Reference to the amount of reward the user earned
                    logMsg("onRewardEarned: id = " + event.getAdID() + ", reward = " + reward);
                    onReward(reward);
                } catch (Throwable e) {
                    logException(e);
                }
            }
            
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
                        // Load failures go to onFailed with the error code name; cacheId is not
                        // advanced, so the next reloadImpl requests again.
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
                        logMsg("onAdShown: id = " + event.getAdID());
                        // Recording the load count at open means the ad now on screen is no longer
                        // treated as a pending cached one.
                        showId = cacheId;
                        onOpened();
                    }
                    else
                    {
                        logErr("onAdShown: id = " + event.getAdID() + " FAILED: " + e.getCode().name());
                        // A show error ends the show through onClosed rather than onFailed.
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
        chartBoostRewarded = null;
    }
    
    @Override
    protected void showImpl()
    {
        chartBoostRewarded.show();
    }
    
    @Override
    protected void reloadImpl()
    {
        // Example: one load counted and shown gives cacheId = showId = 1, so 1 > 1 is false and
        // cache() is called; an SDK auto-load raising cacheId to 2 makes the test pass while
        // isCached() is true, and onLoaded is reported at once.
        if( (cacheId > showId) && chartBoostRewarded.isCached() ) //may be auto-cached
        {
            logMsg("choosing not to load because already auto-loaded!");
            onLoaded();
        }
        else
        {
            chartBoostRewarded.cache();
        }
    }
    
    @Override
    protected void expireImpl()
    {
        // Drops any ad cached in the SDK; cacheId is left as is, so the isCached() check in
        // reloadImpl is what keeps a reload from reusing it.
        chartBoostRewarded.clearCache();
    }
    
}
