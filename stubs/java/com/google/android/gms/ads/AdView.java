/*
 * Size defaults to BANNER and the ad unit id is ignored, so loadAd needs neither, unlike the real
 * AdView, which throws.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Stand-in for the AdMob SDK's AdView (not the real SDK): a plain view that shows an "Ad" text of the ad size once loaded. */
public class AdView extends FrameLayout {
    private AdSize adSize = AdSize.BANNER;
    private AdListener listener;

    public AdView(Context context) { super(context); }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }

    public void setAdUnitId(String adUnitId) {}

    public void setAdListener(AdListener listener) { this.listener = listener; }

    public void loadAd(AdRequest request) {
        MobileAds.answerLoad(() -> {
            if (getChildCount() == 0) {
                float density = getResources().getDisplayMetrics().density;
                TextView text = new TextView(getContext());
                text.setText("Ad");
                text.setGravity(Gravity.CENTER);
                addView(text, new LayoutParams((int) (adSize.getWidth() * density), (int) (adSize.getHeight() * density), Gravity.CENTER_HORIZONTAL));
            }
            if (listener != null) listener.onAdLoaded();
        }, error -> { if (listener != null) listener.onAdFailedToLoad(error); });
    }

    public void pause() {}

    public void resume() {}

    public void destroy() { removeAllViews(); }
}
