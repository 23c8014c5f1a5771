/*
 * Provides the shared lifecycle for interstitial and rewarded ads on top of ExpirableAd, leaving
 * the network-specific work to four abstract hooks. Callers use init, reload and show. Each of
 * these first checks isInitted and wraps its hook in its own try/catch, so a failing hook is only
 * logged. Subclasses report ad events back through onLoaded, onFailed, onOpened, onClosed and
 * onReward. These update the loading flags and loaded state and forward the event to GameAds,
 * picking the reward or interstitial callback by isReward.
 */
package com.dalletor.hexblockspuzzle;

import android.app.AlertDialog;
import android.content.DialogInterface;

public abstract class UniInterstitial extends ExpirableAd {// Everything used by all types of UniInterstitial Classes

    /**
     * Set by reload and cleared by onLoaded, onFailed or destroy.
     */
    public boolean isLoading = false;
    public boolean isInitted = false;
    protected boolean isReward = false;
    /**
     * Seeded from init's argument, set to 0 by reload and to 12 on expiry.
     */
    public int reloadTicks = 0;
    public int numLoads = 0;

    /**
     * Returning false leaves isInitted unset, so a later init call tries again.
     */
    abstract protected boolean initImpl();
    abstract protected void reloadImpl();
    abstract protected void destroyImpl();
    abstract protected void showImpl();

    // when set, rewarded ads ask the user for confirmation before showing
    protected boolean needsConfirmDlg = false;
    /**
     * Built on first use and then reused, so its listener and texts are fixed from that point.
     */
    protected AlertDialog confirmDlg;

    void init(int numTicks) {

        try {

            // Once an init has succeeded, later calls return at once.
            if (isInitted) return;
            try {

                logMsg("init()");
                final boolean success = initImpl();
                if (success) {
                    reloadTicks = numTicks;
                    isInitted = true;
                } else {
                    logErr("failed to initialize!");
                }
            } catch (Throwable t) { isInitted = false; logException(t);};

        } catch (Throwable t) { logException(t); };
    }

    void destroy() {

        try {

            if (!isInitted) return;
            // A throwing destroyImpl is only logged; the loaded state and flags below are still
            // cleared, so init can run again.
            try { destroyImpl(); } catch (Throwable t) { logException(t); };
            clearLoaded();
            isLoading = isInitted = false;

        } catch (Throwable t) { logException(t); };
    }

    private void showFromDlg() {

        if (confirmDlg == null) {
            // Both buttons share this listener, but only the positive button calls showImpl; the
            // negative one just lets the dialog close.
            DialogInterface.OnClickListener listener = (dialog, which) -> {

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        showImpl();
                    } catch (Throwable t) {
                        logException(t);
                    }
                }
            };

            // GameAds.mainActivity must be set before the first confirmed show, since the dialog
            // is built from it.
            confirmDlg = new AlertDialog.Builder(GameAds.mainActivity)
                    .setMessage(R.string.reward_vid)
                    .setPositiveButton(R.string.dia_yes, listener)
                    .setNegativeButton(R.string.dia_no, listener)
                    .create();
        }

        confirmDlg.show();
    }

    void show() {

        try {

            // Without a successful init and a loaded ad the call does nothing, and GameAds gets no
            // callback.
            if (!(isInitted && isLoaded())) return;
            try {
                // Only rewarded ads with needsConfirmDlg set go through the dialog; every other
                // case calls showImpl directly.
                if (isReward && needsConfirmDlg) {
                    showFromDlg();
                } else {
                    showImpl();
                }
            } catch (Throwable t) { logException(t); };

        } catch (Throwable t) { logException(t); };
    }

    void reload() {

        try {

            if (!isInitted) return;
            logMsg("reloading interstitial");
            // The old ad is dropped and isLoading set before reloadImpl, so an onLoaded or
            // onFailed made from inside reloadImpl is not overwritten afterwards.
            clearLoaded();
            isLoading = true;
            reloadTicks = 0;
            try {
                reloadImpl();
            } catch (Throwable t) { logException(t); };

        } catch (Throwable t) { logException(t); };
    }

    protected void onLoaded() {

        try {

            logMsg("received Interstitial OK!");
            // Counts successful loads; nothing here resets it.
            numLoads++;
            isLoading = false;
            setLoaded();

        } catch (Throwable t) { logException(t); };
    }

    protected void onFailed(String err) {

        try {

            logMsg("failed to get Interstitial: " + err);
            isLoading = false;
            clearLoaded();
            // The failing instance itself is passed on to GameAds.
            if (isReward)
                GameAds.onFailedReward(this);
            else
                GameAds.onFailedInterstitial(this);

        } catch (Throwable t) { logException(t); };
    }

    protected void onOpened() {

        try {

            logMsg("interstitial opened");
            if (isReward)
                GameAds.onOpenedReward();
            else
                GameAds.onOpenedInterstitial();

        } catch (Throwable t) { logException(t); };
    }

    protected void onClosed() {

        try {

            logMsg("interstitial dismiss");
            // A closed ad counts as used, so isLoaded stays false until the next reload completes.
            clearLoaded();
            if (isReward)
                GameAds.onClosedReward();
            else
                GameAds.onClosedInterstitial();

        } catch (Throwable t) { logException(t); };
    }

    /**
     * The amount is forwarded unchanged and is not checked against isReward.
     */
    public void onReward(int amount) {

        try {

            logMsg("onReward()...");
            GameAds.onReward(amount);

        } catch (Throwable t) { logException(t); };
    }

    @Override
    protected void onAdTypeExpiredImpl() {

        try {

            // Expiry sets the tick counter to 12 rather than the 0 used by reload, then reports
            // this ad to GameAds.
            reloadTicks = 12;
            if (isReward)
                GameAds.onRewardExpired(this);
            else
                GameAds.onInterstitialExpired(this);

        } catch (Throwable t) { logException(t); };
    }

    protected void setTag(String tag) {

        try {
            // The suffix separates interstitial log names from the rewarded ones set by setRewTag.
            super.setName(tag + "[Inter]");
        } catch (Throwable t) { logException(t); };
    }

    protected void setRewTag(String tag) {

        try {
            super.setName(tag + "[Reward]");
        } catch (Throwable t) { logException(t); };
    }
}
