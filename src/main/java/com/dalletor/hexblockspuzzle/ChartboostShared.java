/*
 * Sets up the Chartboost SDK once per process and keeps its GDPR consent in step with a
 * personalized-ads flag. init stores the application context and pushes the starting consent. It
 * always sets CCPA to OPT_OUT_SALE, then starts the SDK, which reports back through an
 * asynchronous callback. isSetup stops repeat initialisation, and isReady is set only when that
 * callback reports success. A consent change requested before then is only stored, and the
 * callback applies it later.
 */
package com.dalletor.hexblockspuzzle;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.privacy.model.CCPA;
import com.chartboost.sdk.privacy.model.GDPR;
import com.dalletor.common.Utils;

public class ChartboostShared {
    public static final String TAG = "[==CHARTBOOST==]";
    public static final String COMBINED_TAG = "[==ADS==]" + TAG;
    /**
     * Stays null until init passes the API-level check; while it is null, consent pushes log an
     * error and return without calling the SDK.
     */
    private static Context ctx_ = null;
    public static boolean isSetup = false;
    public static boolean isReady = false;

    private static boolean are_personalized_ads_enabled_ = true;
    /**
     * True while a value stored by set_personalized_ads_enabled has not yet been sent to the SDK;
     * do_set_personalized_ads_enabled_ clears it after a successful push.
     */
    private static boolean personalized_ads_enabled_changed_ = false;

    private static void do_set_personalized_ads_enabled_() {
        try {
            Utils.ensure_ui_thread();
            if(null == ChartboostShared.ctx_) {
                Utils.printErrorWithTag(COMBINED_TAG, "ChartboostShared.do_set_personalized_ads_enabled_(): ctx_ == null");
                return;
            }
            Utils.printDebugWithTag(COMBINED_TAG, "ChartboostShared.do_set_personalized_ads_enabled_(), are_personalized_ads_enabled_ == " + (are_personalized_ads_enabled_ ? "1" : "0" ));
            // The flag maps to a GDPR value: true gives BEHAVIORAL, false gives NON_BEHAVIORAL.
            GDPR.GDPR_CONSENT gdpr_consent = are_personalized_ads_enabled_ ? GDPR.GDPR_CONSENT.BEHAVIORAL : GDPR.GDPR_CONSENT.NON_BEHAVIORAL;
            Chartboost.addDataUseConsent(ChartboostShared.ctx_, new GDPR(gdpr_consent));
            // Clearing this here stops the start callback from pushing the same consent a second
            // time.
            ChartboostShared.personalized_ads_enabled_changed_ = false;

            displayGDPRConsentInLogs(ChartboostShared.ctx_);
        } catch (Throwable t) {
            Utils.printExceptionWithTag(TAG, t);
        }
    }

    public static void set_personalized_ads_enabled(boolean enabled) {
        try {
            Utils.printDebugWithTag(COMBINED_TAG, "ChartboostShared.set_personalized_ads_enabled(" + (enabled ? "1)" : "0)"));
            ChartboostShared.are_personalized_ads_enabled_ = enabled;
            ChartboostShared.personalized_ads_enabled_changed_ = true;

            // Before the SDK reports ready, the value is only stored with the pending flag set,
            // and the start callback sends it.
            if(ChartboostShared.isReady)
                do_set_personalized_ads_enabled_();

        } catch (Throwable t) {
            Utils.printExceptionWithTag("[==ADS==]", t);
        }
    }

    public static void init(Activity act, String app_id, String signature, boolean opt_out_from_personalized_ads_chartboost_only) {
        try {
            // Later calls return at once, even with other ids. isSetup becomes true only after
            // startWithAppId returns without throwing, so a failed attempt or a too-old device
            // leaves it false and the next call tries again.
            if(isSetup)
                return;

            Utils.printDebugWithTag(COMBINED_TAG, "ChartboostShared.init(...)");

            int sdk = Build.VERSION.SDK_INT;
            if(sdk < Build.VERSION_CODES.LOLLIPOP) {
                Utils.printDebugWithTag(COMBINED_TAG, "Disabling chartboost because API version " + sdk + " is less then required version " + Build.VERSION_CODES.LOLLIPOP);
                return;
            }

            ctx_ = act.getApplicationContext();
            // The parameter is inverted: passing true (opt out) gives NON_BEHAVIORAL consent.
            are_personalized_ads_enabled_ = !opt_out_from_personalized_ads_chartboost_only;
            do_set_personalized_ads_enabled_();

            Chartboost.addDataUseConsent(ctx_, new CCPA(CCPA.CCPA_CONSENT.OPT_OUT_SALE));

            Utils.printDebugWithTag(COMBINED_TAG, "Chartboost.startWithAppId()...");
            // The lambda runs later; a null startError means success, and only then does isReady
            // become true.
            Chartboost.startWithAppId(ctx_, app_id, signature, startError -> {
                try {
                    if (null == startError) {
                        isReady = true;
                        GameAds.on_ad_network_initialized(GameAds.ADE_NETWORK_CHARTBOOST);
                        Utils.printDebugWithTag(COMBINED_TAG, "Successfully initialized Chartboost!");
                        // Example: init with opt-out false pushes BEHAVIORAL; then
                        // set_personalized_ads_enabled(false) arrives before this callback, so it
                        // only stores false and sets the flag; here NON_BEHAVIORAL is pushed.
                        if(personalized_ads_enabled_changed_)
                            do_set_personalized_ads_enabled_();
                    } else {
                        Utils.printErrorWithTag(COMBINED_TAG, "Failed to initialize chartboost with error " + startError.getCode().name());
                    }
                } catch (Throwable t) {
                    Utils.printExceptionWithTag(COMBINED_TAG, t);
                    // An exception in the callback leaves isReady false, so later consent changes
                    // are only stored.
                    ChartboostShared.isReady = false;
                }
            });
            isSetup = true;
        } catch (Throwable t) {
            isSetup = false;
            Utils.printExceptionWithTag(COMBINED_TAG, t);
        }
    }

    /**
     * Reads the stored "gdpr" consent back from the SDK and logs it as behavioral, non-behavioral,
     * unrecognised or not set; a failed read or cast counts as not set.
     */
    private static void displayGDPRConsentInLogs(Context context) {
        GDPR gdpr = null;

        try {
            gdpr = (GDPR) Chartboost.getDataUseConsent(context, "gdpr");
        } catch (Exception e) {
            Utils.printDebugWithTag(COMBINED_TAG, "Cannot parse consent to GDPR: " + e);
        }

        try {
            if (gdpr != null) {
                String consent = gdpr.getConsent();
                if (GDPR.GDPR_CONSENT.BEHAVIORAL.getValue().equals(consent)) {
                    Utils.printDebugWithTag(COMBINED_TAG, "GDPR is BEHAVIORAL");
                } else if (GDPR.GDPR_CONSENT.NON_BEHAVIORAL.getValue().equals(consent)) {
                    Utils.printDebugWithTag(COMBINED_TAG, "GDPR is NON_BEHAVIORAL");
                } else {
                    Utils.printDebugWithTag(COMBINED_TAG, "GDPR is INVALID CONSENT");
                }
            } else {
                Utils.printDebugWithTag(COMBINED_TAG, "GDPR is not set");
            }
        } catch (Throwable t) {
            Utils.printExceptionWithTag(TAG, t);
        }
    }

}
