/*
 * Compile-time switches the ads code reads for native ads, rewarded ads, debug mode and Unity Ads
 * test mode.
 */
package com.dalletor.hexblockspuzzle;

/**
 * Switches for the ads code.
 */
public class AdConsts {
    public static final boolean ALLOW_NATIVES = true;
    public static final boolean ALLOW_REWARDS = true;
    public static final boolean FORCE_DEBUG_MODE = false;
    public static final boolean UNITY_ADS_TEST_MODE = true;
}
