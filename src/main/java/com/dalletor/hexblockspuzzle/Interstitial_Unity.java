/*
 * Adapts a Unity Ads placement to the UniInterstitial lifecycle by passing the placement id to
 * UnityAds.load and UnityAds.show with this object as listener, and mapping the SDK events to
 * onLoaded, onFailed, onOpened and onClosed. No SDK object is held, so init, destroy and expire
 * have nothing to set up or release.
 */
package com.dalletor.hexblockspuzzle;

import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

public class Interstitial_Unity extends UniInterstitial implements IUnityAdsLoadListener, IUnityAdsShowListener
{
    
    /**
     * Placement id given to the constructor and passed to every load and show call.
     */
    private String    mId;
    
    // Constructor
    Interstitial_Unity(String placementId)
    {
        try {
            setTag("[==UNITY==]");
            mId = placementId;
        } catch (Throwable e) {
            logException(e);
        }
    }
    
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
        // The SDK reports back through the IUnityAdsShowListener methods of this object.
        UnityAds.show(GameAds.mainActivity, mId, this);
    }
    
    @Override
    protected void reloadImpl()
    {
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
            // Only a NOT_READY error marks the ad as failed to load; other show errors are only
            // logged, with neither onFailed nor onClosed called.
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
            // Every completion state, skipped or completed, is reported as a close.
            onClosed();
        } catch (Throwable e) {
            logException(e);
        }
    }
}
