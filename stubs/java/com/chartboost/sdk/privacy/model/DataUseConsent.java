package com.chartboost.sdk.privacy.model;

/** Stand-in for Chartboost's data use consent (not the real SDK): a privacy standard and its consent value. */
public abstract class DataUseConsent {
    private final String privacyStandard;
    private final String consent;

    protected DataUseConsent(String privacyStandard, String consent) {
        this.privacyStandard = privacyStandard;
        this.consent = consent;
    }

    public String getPrivacyStandard() { return privacyStandard; }

    public String getConsent() { return consent; }
}
