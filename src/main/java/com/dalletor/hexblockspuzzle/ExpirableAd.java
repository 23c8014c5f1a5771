/*
 * Tracks whether an ad is loaded and when, for subclasses that call setLoaded on a successful load
 * and clearLoaded otherwise. isLoaded expires the ad lazily on query. On the transition from
 * loaded to expired it calls the subclass hooks once, sets didExpire and reports the ad as not
 * loaded. setName builds the log tags used by the logging helpers.
 */
package com.dalletor.hexblockspuzzle;

import com.dalletor.common.Utils;

public abstract class ExpirableAd {

    private String mTag = "NO_INIT";
    private String mTagForDbg = "NO_INIT";
    private String mTagForErr = "NO_INIT";
    private String mName = "NO_INIT";

    private boolean mIsLoaded;

    /**
     * Wall-clock milliseconds written by setLoaded; it starts at 0, so before any load the age
     * test passes but no hooks run because mIsLoaded is false.
     */
    protected long mLastLoadedTicks;

    protected void setName(String name) {
        try {
            mTag = "[==ADS==]" + name;
            mTagForDbg = mTag + ":";
            mTagForErr = mTag + "[ERR]:";
            mName = name;
        } catch(Throwable t) {
            logException(t);
        }
    }

    public String getName() {
        return mName;
    }

    /**
     * Set to true on expiry and never reset in this class.
     */
    public boolean didExpire = false;

    public boolean isLoaded() {
        try {
            // a loaded ad older than three hours is treated as expired
            if((System.currentTimeMillis() - mLastLoadedTicks) > 10800000L ) {
                // Hooks run only when the ad was still marked loaded. Example: setLoaded at time T
                // and a query at T+10800001 ms call expireImpl and onAdTypeExpiredImpl and return
                // false; later queries skip the hooks.
                if(mIsLoaded) {
                    try {
                        didExpire = true;
                        logMsg("ad expired! needs reloading.");
                        expireImpl();
                        onAdTypeExpiredImpl();
                    } catch (Throwable t) {
                        Utils.printExceptionWithTag("[==ADS==]", t);
                    }
                }
                // Cleared even when a hook throws, so a failing hook is not retried on the next
                // query.
                mIsLoaded = false;
            }
        } catch(Throwable t) {
            Utils.printExceptionWithTag("[==ADS==]", t);
        }
        return mIsLoaded;
    }

    protected abstract void onAdTypeExpiredImpl();

    protected abstract void expireImpl();

    protected void setLoaded() {
        try {
            mIsLoaded = true;
            mLastLoadedTicks = System.currentTimeMillis();
        } catch(Throwable t) {
            Utils.printExceptionWithTag(mTag, t);
        }
    }

    protected void clearLoaded() {
        try {
            mIsLoaded = false;
        } catch(Throwable t) {
            Utils.printExceptionWithTag(mTag, t);
        }
    }

    protected void logMsg(String msg) {
        Utils.printDebugWithTag(mTagForDbg, msg);
    }

    protected void logErr(String msg) {
        try {
            Utils.printErrorWithTag(mTagForErr, msg);
        } catch(Throwable t) {
            Utils.printExceptionWithTag(mTagForErr, t);
        }
    }

    protected void logException(Throwable t) {
        Utils.printExceptionWithTag(mTagForErr, t);
    }
}
