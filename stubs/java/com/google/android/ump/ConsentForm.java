package com.google.android.ump;

/** Stand-in for the User Messaging Platform's ConsentForm (not the real SDK). */
public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
