package com.chartboost.sdk.privacy.model;

/** Stand-in for Chartboost's CCPA consent (not the real SDK), stored under "ccpa". */
public class CCPA extends DataUseConsent {
    public enum CCPA_CONSENT {
        OPT_OUT_SALE("1NY-");

        private final String value;

        CCPA_CONSENT(String value) { this.value = value; }
    }

    public CCPA(CCPA_CONSENT consent) { super("ccpa", consent.value); }
}
