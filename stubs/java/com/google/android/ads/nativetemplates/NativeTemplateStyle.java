package com.google.android.ads.nativetemplates;

/** Stand-in for the native templates' NativeTemplateStyle (not the real library): styles the stand-in view ignores. */
public class NativeTemplateStyle {
    public static class Builder {
        public Builder withCallToActionTextSize(float size) { return this; }

        public NativeTemplateStyle build() { return new NativeTemplateStyle(); }
    }
}
