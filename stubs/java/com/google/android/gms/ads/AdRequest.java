package com.google.android.gms.ads;

/** Stand-in for the AdMob SDK's AdRequest (not the real SDK): an empty request. */
public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
