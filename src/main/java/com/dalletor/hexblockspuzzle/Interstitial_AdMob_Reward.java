/*
 * Wraps a rewarded AdMob ad in the UniInterstitial lifecycle: reloadImpl starts an asynchronous
 * load, LoadCallback keeps the ad and attaches FSCallback, showImpl shows it with this object as
 * the reward listener, and FSCallback reports opened and closed. attributedRew and the two
 * timestamps are shared by onUserEarnedReward and the dismissal handler. Together they let a
 * dismissal grant a fallback reward of 1 when no reward event arrived. Each callback catches
 * Throwable and only logs it.
 */
package com.dalletor.hexblockspuzzle;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class Interstitial_AdMob_Reward extends UniInterstitial implements OnUserEarnedRewardListener
{
    private final String interstitialId;

    /**
     * Null until a load succeeds and reset by init, destroy, reload and expire, so showImpl acts
     * only on an ad loaded since the last reset.
     */
    private RewardedAd reward;
    
    /**
     * Set once the current show has been rewarded, so the dismissal fallback cannot grant a second
     * reward.
     */
    private boolean attributedRew;

	private long startMillis;
	private long openedMillis;
	
	private class FSCallback extends FullScreenContentCallback
	{
		/** Called when the ad failed to show full screen content. */
		public void onAdFailedToShowFullScreenContent(AdError e)
		{
			try {
				// A failed show is reported through onClosed, not as a load failure.
				logErr("FullScreenContentCallback.onAdFailedToShowFullScreenContent():" + e.getMessage());
				onClosed();
			} catch (Throwable ex) {
				logException(ex);
			}
		}
	
		/** Called when the ad showed the full screen content. */
		public void onAdShowedFullScreenContent()
		{
			try {
				onOpened();
				openedMillis = System.currentTimeMillis();
			} catch (Throwable e) {
				logException(e);
			}
		}
		
		/** Called when full screen content is dismissed. */
		public void onAdDismissedFullScreenContent()
		{
			try {
				if(!attributedRew)
				{
					//expected reward
					if( (System.currentTimeMillis() - Math.min(startMillis, openedMillis)) > 4330 )
						onReward(1);
					attributedRew = true;
				}
				
				//hopefully reward was before
				onClosed();
			} catch (Throwable e) {
				logException(e);
			}
		}
	}
	
	private class LoadCallback extends RewardedAdLoadCallback
	{
		@Override
		public void onAdLoaded(RewardedAd ad)
		{
			try {
				reward = ad;
				reward.setImmersiveMode(true);
				reward.setFullScreenContentCallback(fsCallback);
				logMsg("RewardedAdLoadCallback.onAdLoaded()");
				onLoaded();
			} catch (Throwable e) {
				logException(e);
			}
		}
		
		@Override
		public void onAdFailedToLoad(LoadAdError adError)
		{
			try {
				// Both branches still call onFailed; the seriousness check only picks the log
				// level.
				if (AdMobShared.is_LoadAdError_serious(adError))
				{
					logErr("RewardedAdLoadCallback.onAdFailedToLoad()");
				}
				else
				{
					logMsg("RewardedAdLoadCallback.onAdFailedToLoad()");
				}
				onFailed(adError.getMessage());
			} catch (Throwable e) {
				logException(e);
			}
		}
	}
	
	private final LoadCallback loadCallback = new LoadCallback();
	private final FSCallback fsCallback = new FSCallback();
	
    Interstitial_AdMob_Reward(String interstitialId)
    {
		this.interstitialId = interstitialId;
		setRewTag("[==ADMOB==]");
        needsConfirmDlg = true;
		isReward = true;
    }
    
    @Override
    protected boolean initImpl()
    {
		reward = null;
        attributedRew = false;
		startMillis = 0;
		openedMillis = 0;
		return true;
    }
    
    @Override
    protected void destroyImpl()
    {
        reward = null;
    }
    
    @Override
    protected void showImpl()
    {
		// Does nothing if no ad is loaded. The flag and the timestamps are cleared per show so each
		// show can earn one reward.
		if (reward != null)
		{
			attributedRew = false;
			startMillis = System.currentTimeMillis();
			openedMillis = 0;
			reward.show(GameActivity.single, this);
		}
    }
    
    @Override
    protected void reloadImpl()
    {
        reward = null;
		attributedRew = false;
		RewardedAd.load(GameActivity.single, interstitialId, AdMobShared.adReq, loadCallback);
    }
    
    @Override
    protected void expireImpl()
    {
        reward = null;
    }
    
	@Override
	public void onUserEarnedReward(RewardItem item)
	{
		try {
			int amount = item.getAmount();
			logMsg("onUserEarnedReward: " + amount);
			
			onReward(amount);
			// Set after onReward so the later dismissal skips its fallback grant.
			attributedRew = true;
		} catch (Throwable e) {
			logException(e);
		}
	}
	
}
