/*
 * Loads and presents an AdMob app-open ad. requestImpl loads it with the application context,
 * stores it and calls onSuccess, or reports the error and its severity through onFailedToLoad.
 * presentImpl attaches the shared full-screen callback and the paid-event listener before showing,
 * so later events come back through FSCallback. Dismissal clears isShowing and the ad before
 * onDismissed runs, while a failure to show only clears isShowing. presentImpl dereferences
 * mOpenAd, so it needs a prior successful load.
 */
package com.dalletor.hexblockspuzzle;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.appopen.AppOpenAd;

class OpenAd_AdMob extends UniOpenAd implements OnPaidEventListener {

    /**
     * Set on load; cleared on dismissal, destroy or expiry.
     */
    private AppOpenAd mOpenAd;

    private class FSCallback extends FullScreenContentCallback{
        @Override
        public void onAdClicked() {
            try {
                logMsg("onAdClicked()");
            } catch(Throwable t){
                logException(t);
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            try {
                // The ad reference is dropped before onDismissed, so another load is needed before
                // the next show.
                OpenAd_AdMob.this.isShowing = false;
                OpenAd_AdMob.this.mOpenAd = null;
                logMsg("onAdDismissedFullScreenContent()");

                onDismissed();
            } catch(Throwable t){
                logException(t);
            }

        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            try {
                // On a failure to show, the ad is kept and no base hook is called.
                OpenAd_AdMob.this.isShowing = false;
                logErr("onAdFailedToShowFullScreenContent(): " + adError.getMessage());
            } catch(Throwable t){
                logException(t);
            }
        }

        @Override
        public void onAdImpression() {
            try {
                logMsg("onAdImpression()");
            } catch(Throwable t){
                logException(t);
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            try {
                logMsg("onAdShowedFullScreenContent()");

                // onShown follows the showed callback, not onAdImpression.
                onShown();
            } catch(Throwable t){
                logException(t);
            }
        }
    }

    /**
     * One callback instance is reused for every loaded ad.
     */
    private final FSCallback mCallback = new FSCallback();

    OpenAd_AdMob(){ setTag("[==ADMOB==]"); }

    @Override
    protected void requestImpl(){
        // The application context is used so the load holds no reference to the activity.
        AppOpenAd.load(
                GameAds.mainActivity.getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX/NNNNNNNNNN", AdMobShared.adReq,
                new AppOpenAd.AppOpenAdLoadCallback() {

                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        try {
                            OpenAd_AdMob.this.mOpenAd = ad;

                            onSuccess();
                        } catch(Throwable t){
                            logException(t);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        try {
                            boolean serious = AdMobShared.is_LoadAdError_serious(loadAdError);
                            onFailedToLoad(loadAdError.getMessage(), serious);
                        } catch(Throwable t){
                            logException(t);
                        }
                    }

                });
    }

    @Override
    protected void presentImpl(){
        // Set the full screen callback.
        mOpenAd.setFullScreenContentCallback(
                mCallback);

        // Paid events arrive in onPaidEvent, which only logs them.
        mOpenAd.setOnPaidEventListener(this);

        mOpenAd.setImmersiveMode(true);

        mOpenAd.show(GameAds.mainActivity);
    }

    @Override
    protected void destroyImpl(){
        // Listeners are detached before the reference is dropped, so a released ad no longer calls
        // back into this object.
        if(mOpenAd!=null){
            mOpenAd.setFullScreenContentCallback(null);
            mOpenAd.setOnPaidEventListener(null);

            mOpenAd = null;
        }
    }

    @Override
    protected void expireImpl() {
        destroyImpl();
    }

    @Override
    public void onPaidEvent(AdValue adValue) {
        try {
            // The value is in micros of the currency, so 1500 means 0.0015 units.
            StringBuilder stringBuilder =
                    new StringBuilder("AdValue: ")
                            .append("Value Micros: ")
                            .append(adValue.getValueMicros())
                            .append(", ")
                            .append("Precision: ")
                            .append(adValue.getPrecisionType())
                            .append(", ")
                            .append("Currency Code: ")
                            .append(adValue.getCurrencyCode())
                            .append(", ");

            logMsg("onPaidEvent: " + stringBuilder);
        } catch(Throwable t){
            logException(t);
        }
    }
}
