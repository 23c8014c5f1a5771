package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.callbacks.StartCallback;
import com.chartboost.sdk.privacy.model.DataUseConsent;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the Chartboost SDK's entry class (not the real SDK): start always succeeds, consents are kept in memory. */
public class Chartboost {
    /** Stand-in setting for tests: when true, every cache() answers no-fill (CacheError NO_AD_FOUND). */
    public static boolean noFill = false;
    /** Stand-in only: the context given to startWithAppId; full-screen ads show their dialog on it. */
    public static Context context;

    private static final Map<String, DataUseConsent> consents = new HashMap<>();

    public static void addDataUseConsent(Context context, DataUseConsent consent) {
        consents.put(consent.getPrivacyStandard(), consent);
    }

    public static DataUseConsent getDataUseConsent(Context context, String privacyStandard) {
        return consents.get(privacyStandard);
    }

    public static void startWithAppId(Context context, String appId, String appSignature, StartCallback callback) {
        Chartboost.context = context;
        new Handler(Looper.getMainLooper()).post(() -> callback.onStartCompleted(null));
    }
}
