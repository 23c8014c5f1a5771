/*
 * Application class that, on devices below API 21, adds a close button to the Google Mobile Ads
 * activity. It registers lifecycle callbacks that watch for that activity by its class name. When
 * it starts, a Close button is placed at its top end corner, hidden until 5.6 seconds have passed,
 * and a tap finishes that activity. On API 21 and above no callbacks are registered and nothing
 * else happens here.
 */
package com.dalletor.hexblockspuzzle;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.multidex.MultiDexApplication;

import com.dalletor.common.Utils;

public class GameApp extends MultiDexApplication {

    private static final String AD_ACTIVITY_NAME = "com.google.android.gms.ads.AdActivity";

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) // the extra close button is only added below API 21
                return;

            registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    try {
                        // An exact class-name match, so subclasses or other ad activities are not
                        // affected.
                        var activity_name = activity.getClass().getName();
                        // This runs on every start of the ad activity, not only the first, and
                        // each run adds its own button.
                        if (activity_name.equals(AD_ACTIVITY_NAME))
                            addCloseButton(activity);
                    } catch (Throwable t) {
                        Utils.printExceptionWithTag("[==ADS==]", t);
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        } catch (Throwable t) {
            Utils.printExceptionWithTag("[==ADS==]", t);
        }
    }

    private void addCloseButton(Activity act) {
        try {
            // The cast assumes the decor view is a FrameLayout; if it is not, the exception is
            // logged and no button is added.
            var root_view = (FrameLayout) act.getWindow().getDecorView();
            var button = new Button(act);
            button.setText(R.string.close_button_text);
            button.setVisibility(View.INVISIBLE);
            // Wrap-content size with END | TOP gravity puts the button in the top corner on the
            // layout's end side.
            button.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP));
            button.setOnClickListener(view -> {
                try {
                    // Finishes only the ad activity, returning to whatever activity lies beneath
                    // it.
                    act.finish();
                } catch(Throwable t) {
                    Utils.printExceptionWithTag("[==ADS==]", t);
                }
            });
            root_view.addView(button);
            // The delayed reveal runs on the decor view's message queue, so it happens on the UI
            // thread 5600 ms after the button is added.
            root_view.postDelayed(() -> {
                try {
                    button.setVisibility(View.VISIBLE);
                } catch(Throwable t) {
                    Utils.printExceptionWithTag("[==ADS==]", t);
                }
            }, 5600L);
        } catch(Throwable t) {
            Utils.printExceptionWithTag("[==ADS==]", t);
        }
    }
}
