/*
 * Wraps the User Messaging Platform consent API behind a lazily created singleton holding one
 * ConsentInformation object. Callers obtain it through getInstance, call gatherConsent to refresh
 * consent status and show a form when needed, then read that status with canRequestAds and
 * isPrivacyOptionsRequired. Every method catches any Throwable and logs it with the same tag, so
 * failures show up as false results or a listener that is never called rather than as exceptions.
 */
package com.dalletor.common;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class GoogleMobileAdsConsentManager {
    private ConsentInformation consentInformation = null;

    private static GoogleMobileAdsConsentManager instance;

    /**
     * If getConsentInformation throws, consentInformation stays null, and every later call fails
     * inside its own try block and is only logged.
     */
    private GoogleMobileAdsConsentManager(Context ctx) {
        try {
            consentInformation = UserMessagingPlatform.getConsentInformation(ctx);
        } catch (Throwable t){
            Utils.printExceptionWithTag("[UMP]", t);
        }
    }

    /**
     * The first call builds the instance from the given context; later calls return that same
     * instance and ignore their ctx argument.
     */
    public static GoogleMobileAdsConsentManager getInstance(Context ctx) {
        try {
            if (instance == null) {
                instance = new GoogleMobileAdsConsentManager(ctx);
            }
        } catch (Throwable t){
            Utils.printExceptionWithTag("[UMP]", t);
        }
        return instance;
    }

    public interface OnConsentGatheringCompleteListener {
        void consentGatheringComplete(FormError error);
    }

    /**
     * Gives false when the call throws, including when consentInformation is null.
     */
    public boolean canRequestAds() {
        boolean rtnVal = false;
        try {
            rtnVal = consentInformation.canRequestAds();
        } catch (Throwable t){
            Utils.printExceptionWithTag("[UMP]", t);
        }
        return rtnVal;
    }

    /**
     * True only when the status equals REQUIRED; any other status or an error gives false.
     */
    public boolean isPrivacyOptionsRequired() {
        boolean rtnVal = false;
        try {
            rtnVal = consentInformation.getPrivacyOptionsRequirementStatus() ==
                    ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        } catch (Throwable t){
            Utils.printExceptionWithTag("[UMP]", t);
        }
        return rtnVal;
    }

    /**
     * The listener receives the error from whichever step ends the flow: the failed info update or
     * the load-and-show result. If something throws before the callbacks run, it is only logged
     * and the listener is never called.
     */
    public void gatherConsent(
            Activity activity,
            OnConsentGatheringCompleteListener onConsentGatheringCompleteListener) {
        try {
            // Built with defaults, so no debug geography or age flag is set.
            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                    .build();

            // After the consent info update, show the consent form if one is required
            consentInformation.requestConsentInfoUpdate(
                    activity,
                    params,
                    () -> {
                        // Runs only after a successful info update, so the form decision uses
                        // fresh status.
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                activity,
                                loadAndShowError -> {
                                    onConsentGatheringCompleteListener.consentGatheringComplete(loadAndShowError);
                                }
                        );
                    },
                    requestConsentError -> {
                        onConsentGatheringCompleteListener.consentGatheringComplete(requestConsentError);
                    });
        } catch (Throwable t){
            Utils.printExceptionWithTag("[UMP]", t);
        }
    }

    /**
     * Passes straight to the platform; if that throws, the error is logged and the dismissal
     * listener is not invoked.
     */
    public void showPrivacyOptionsForm(
            Activity activity,
            ConsentForm.OnConsentFormDismissedListener onConsentFormDismissedListener) {
        try {
            UserMessagingPlatform.showPrivacyOptionsForm(
                    activity,
                    onConsentFormDismissedListener);
        } catch (Throwable t) {
            Utils.printExceptionWithTag("[UMP]", t);
        }
    }
}
