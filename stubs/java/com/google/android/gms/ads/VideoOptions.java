package com.google.android.gms.ads;

/** Stand-in for the AdMob SDK's VideoOptions (not the real SDK): stand-in ads play no sound. */
public class VideoOptions {
    public static class Builder {
        public Builder setStartMuted(boolean muted) { return this; }

        public VideoOptions build() { return new VideoOptions(); }
    }
}
