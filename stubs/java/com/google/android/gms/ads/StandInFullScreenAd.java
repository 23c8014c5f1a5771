package com.google.android.gms.ads;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Stand-in helper, not in the real AdMob SDK: what the full-screen ad stand-ins share. A load
 * answers on the main looper; showing puts up a dialog, and closing it is the dismissal.
 */
public abstract class StandInFullScreenAd {
    private FullScreenContentCallback callback;
    private OnPaidEventListener paidListener;

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    public void setOnPaidEventListener(OnPaidEventListener listener) { paidListener = listener; }

    public void setImmersiveMode(boolean immersive) {}

    protected static <T> void answer(AdLoadCallback<T> callback, T ad) {
        MobileAds.answerLoad(() -> callback.onAdLoaded(ad), callback::onAdFailedToLoad);
    }

    /** onClosed (may be null) runs when the dialog closes, before the dismissal callback. */
    protected void showDialog(Activity activity, Runnable onClosed) {
        if (MobileAds.showFails) {
            if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError(0, "The ad could not be shown."));
            return;
        }
        new AlertDialog.Builder(activity).setMessage("Ad").setCancelable(false)
                .setPositiveButton("Close", null)
                .setOnDismissListener(d -> {
                    if (onClosed != null) onClosed.run();
                    if (callback != null) callback.onAdDismissedFullScreenContent();
                }).show();
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
        if (paidListener != null) paidListener.onPaidEvent(new AdValue());
    }
}
