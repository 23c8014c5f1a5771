package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

/**
 * Stand-in for the User Messaging Platform (not the real SDK): the consent form is a dialog with
 * two choices that stores IABTCF_PurposeConsents in the default SharedPreferences.
 */
public class UserMessagingPlatform {
    static final String PURPOSE_CONSENTS = "IABTCF_PurposeConsents";
    static final String CONSENT = "1111111111";

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    /** The form is required only while no choice has been stored. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        if (PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).contains(PURPOSE_CONSENTS))
            listener.onConsentFormDismissed(null);
        else
            showForm(activity, listener);
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        showForm(activity, listener);
    }

    private static void showForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        DialogInterface.OnClickListener choice = (d, which) ->
                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit()
                        .putString(PURPOSE_CONSENTS, which == DialogInterface.BUTTON_POSITIVE ? CONSENT : "0000000000").apply();
        new AlertDialog.Builder(activity).setMessage("May ads use your data to be personalised?").setCancelable(false)
                .setPositiveButton("Consent", choice)
                .setNegativeButton("Do not consent", choice)
                .setOnDismissListener(d -> listener.onConsentFormDismissed(null)).show();
    }
}
