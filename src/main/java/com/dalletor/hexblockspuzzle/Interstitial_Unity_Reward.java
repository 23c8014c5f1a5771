/*
 * Adapts a rewarded Unity Ads placement to the UniInterstitial lifecycle. Load and show go to
 * UnityAds with this object as listener, SDK events map to onLoaded, onFailed, onOpened and
 * onClosed, and a completed show grants a reward of 1. It holds only the placement id, so init,
 * destroy and expire do no work.
 */
package com.dalletor.hexblockspuzzle;

import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

public class Interstitial_Unity_Reward extends UniInterstitial implements IUnityAdsLoadListener, IUnityAdsShowListener
{
    
    private String    mId;
    
    // Constructor
    Interstitial_Unity_Reward(String placementId)
    {
        try {
            setTag("[==UNITY==]");
            mId = placementId;
            isReward = true;
            needsConfirmDlg = true;
        } catch (Throwable e) {
            logException(e);
        }
    }
    
    @Override
    protected boolean initImpl()
    {
        return true;
    }
    
    @Override
    protected void destroyImpl()
    {
    }
    
    @Override
    protected void showImpl()
    {
        UnityAds.show(GameAds.mainActivity, mId, this);
    }
    
    @Override
    protected void reloadImpl()
    {
        // Load results return through onUnityAdsAdLoaded or onUnityAdsFailedToLoad on this object.
        UnityAds.load(mId, this);
    }
    
    @Override
    protected void expireImpl()
    {
    }
    
    @Override
    public void onUnityAdsAdLoaded(String placementId)
    {
        try {
            logMsg("onUnityAdsAdLoaded:" + placementId);
            onLoaded();
        } catch (Throwable e) {
            logException(e);
        }
    }
    
    @Override
    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message)
    {
        try {
            onFailed("onUnityAdsFailedToLoad:" + placementId + ", " + error.toString() + "," + message);
        } catch (Throwable e) {
            logException(e);
        }
    }
    
    @Override
    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message)
    {
        try {
            logErr("onUnityAdsShowFailure: " + placementId + ", " + error.toString() + ", " + message);
            // A NOT_READY show error marks the ad as failed to load; any other show error is only
            // logged, and no close or reward is reported.
            if (error == UnityAds.UnityAdsShowError.NOT_READY)
            {
                onFailed("marking ad as failed to load because of NOT_READY show error.");
            }
        } catch (Throwable e) {
            logException(e);
        }
    }
    
    @Override
    public void onUnityAdsShowStart(String placementId)
    {
        try {
            logMsg("onUnityAdsShowStart: " + placementId);
            onOpened();
        } catch (Throwable e) {
            logException(e);
        }
    }
    
    @Override
    public void onUnityAdsShowClick(String placementId)
    {
        try {
            logMsg("onUnityAdsShowClick: " + placementId);
        } catch (Throwable e) {
            logException(e);
        }
    }
    
    @Override
    public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state)
    {
        try {
            logMsg("onUnityAdsShowComplete: " + placementId);
            // Only COMPLETED earns the fixed reward of 1; any other state, such as a skipped show,
            // logs and grants nothing.
            if(state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED))
                onReward(1);
            else
                logMsg("onUnityAdsShowComplete: reward not granted!");
            
            // Called after the reward step in both branches, so onReward, when granted, comes
            // before onClosed.
            onClosed();
        } catch (Throwable e) {
            logException(e);
        }
    }
}
