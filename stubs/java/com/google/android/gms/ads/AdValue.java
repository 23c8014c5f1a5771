package com.google.android.gms.ads;

/** Stand-in for the AdMob SDK's AdValue (not the real SDK): a stand-in ad earns nothing. */
public class AdValue {
    public long getValueMicros() { return 0; }

    public int getPrecisionType() { return 0; }

    public String getCurrencyCode() { return "USD"; }
}
