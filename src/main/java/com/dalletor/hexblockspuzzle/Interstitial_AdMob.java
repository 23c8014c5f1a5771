/*
 * Adapts a Google Mobile Ads interstitial to the UniInterstitial lifecycle. reloadImpl starts an
 * asynchronous load, and LoadCallback stores the ad and reports onLoaded or onFailed. showImpl
 * displays the stored ad on GameActivity.single, and FSContentCallback reports onOpened and
 * onClosed. The interstitial field holds at most one ad. It is cleared on destroy, expiry, reload
 * and load failure, and once the ad has shown.
 */
package com.dalletor.hexblockspuzzle;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class Interstitial_AdMob extends UniInterstitial {

    private final String interstitialId;
    private final LoadCallback loadCallback;
    private final FSContentCallback fsContentCallback;

    /**
     * Both callback objects are made once here and reused for every load and every ad.
     */
    Interstitial_AdMob(String interstitialId) {
        loadCallback = new LoadCallback();
        fsContentCallback = new FSContentCallback();
        this.interstitialId = interstitialId;
        setTag("[==ADMOB==]");
    }

    private InterstitialAd interstitial;

    @Override
    protected boolean initImpl() {
        // No setup is needed, so initialisation always reports success.
        return true;
    }

    @Override
    protected void destroyImpl() {
        interstitial = null;
    }

    @Override
    protected void showImpl() {
        // Does nothing when no ad is held: before a load finishes, after a failure or expiry, or
        // once the ad has already shown.
        if(null != interstitial) {
            interstitial.show(GameActivity.single);
        }
    }

    @Override
    protected void reloadImpl() {
        // Drops the old ad first, so showImpl cannot display it while the new request is pending.
        interstitial = null;
        // Loads with the application context and the shared AdMobShared.adReq request; the result
        // arrives later in loadCallback.
        InterstitialAd.load(GameAds.mainActivity.getApplicationContext(), interstitialId, AdMobShared.adReq, loadCallback);
    }

    @Override
    protected void expireImpl() {
        interstitial = null;
    }

    private class LoadCallback extends InterstitialAdLoadCallback {


        @Override
        public void onAdLoaded(InterstitialAd ad) {
            try {
                interstitial = ad;
                // Immersive mode makes the ad display full screen with the system bars hidden.
                interstitial.setImmersiveMode(true);

                // The content callback is attached before onLoaded reports the ad, so it is in
                // place for any show that follows.
                interstitial.setFullScreenContentCallback(fsContentCallback);

                logMsg("InterstitialAdLoadCallback.onAdLoaded()");
                onLoaded();

            } catch (Throwable t) {
                logException(t);
            }
        }


        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            try {
                String msg = "InterstitialAdLoadCallback." + adError.getMessage();

                // How serious the error is sets only the log level; onFailed is called either way.
                if(AdMobShared.is_LoadAdError_serious(adError))
                    logErr(msg);
                else
                    logMsg(msg);

                onFailed(adError.getMessage());
                interstitial = null;

            } catch (Throwable t) {
                logException(t);
            }
        }
    }

    private class FSContentCallback extends FullScreenContentCallback {

        @Override
        public void onAdDismissedFullScreenContent() {
            try {
                logMsg("FullScreenContentCallback.onAdDismissedFullScreenContent()" );
                onClosed();
            } catch(Throwable t) {
                logException(t);
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            try {
                logMsg("FullScreenContentCallback.onAdFailedToShowFullScreenContent(): " + adError.getMessage());
                // A failure to show is reported as a close, so callers follow the same path as a
                // normal dismissal.
                onClosed();
            } catch(Throwable t) {
                logException(t);
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            try {
                // Called when the ad is shown.
                // Clear the ad reference,
                // so the ad is not shown a second time.
                interstitial = null;
                logMsg("onAdShowedFullScreenContent.onAdShowedFullScreenContent()");
                onOpened();
            } catch(Throwable t) {
                logException(t);
            }
        }
    }
}
