/*
 * Wraps a native ad view that is placed at a given rectangle, shown and hidden with an alpha, and
 * reloaded in the background. init, reload, show and hide do nothing until initImpl succeeds.
 * mShown blocks reloading while the ad is visible and makes repeated show or hide calls no-ops.
 * setup stores the rectangle and calls updatePositionImpl only when some value moves by more than
 * 0.33, and onResize forces that by wiping the stored values first. hide counts hides and triggers
 * a reload after enough of them and enough elapsed time. Load results come back through onLoaded
 * and onFailedLoading, and failures and expiry are forwarded to GameAds.
 */
package com.dalletor.hexblockspuzzle;

import android.view.View;

public abstract class UniNative extends ExpirableAd {// Everything used by all types of UniNative Classes

    public static final String NATIVE_TAG = "[Native]";

    /**
     * hide checks this together with a minimum time gap, so 3 hides are needed but do not by
     * themselves trigger a reload.
     */
    private static final int RELOAD_FREQ = 3;// reload every 3 times the ad is hidden
    protected static String TAG = "HexBlocksPuzzle";

    public boolean isLoading = false;
    public View view = null;// the Native Ad this Class wraps around

    /**
     * Millisecond timestamp of the last reload started by hide; starting at 0 lets the first
     * qualifying hide reload at once.
     */
    private long lastReloadTime = 0;
    private int showCounter = 0;

    public int numLoads = 0;
    public int maxLoads = 3;

    public int reloadTicks = 0;
    /**
     * Set from onLoaded's argument.
     */
    public boolean needsMuting = false;

    /**
     * Last applied rectangle; reload zeroes it so the next setup reapplies the position.
     */
    protected float mX = 0;
    protected float mY = 0;
    protected float mWidth = 0;
    protected float mHeight = 0;
    protected boolean mInitted = false;
    protected boolean mShown = false;

    abstract protected boolean initImpl();
    abstract protected void reloadImpl();
    abstract protected void updatePositionImpl();
    abstract protected void showImpl(float alpha);
    abstract protected void hideImpl(boolean ensureIsHidden);
    abstract protected void destroyImpl();
    abstract protected void setAlphaImpl(float alpha);

    public void init() {

        try {

            if (mInitted) return;
            mShown = false;
            if (initImpl()) {
                mInitted = true;
                logMsg("init(): OK");
            } else
                logMsg("init(): FAILED!");

        } catch (Throwable t) { logException(t); };
    }

    public void destroy() {

        try {

            if (!mInitted) return;
            logMsg("destroy()");
            clearLoaded();
            isLoading = mShown = mInitted = false;
            destroyImpl();

        } catch (Throwable t) { logException(t); };
    }

    public void reload() {

        try {

            if (!mInitted) return;
            // A pending load or a visible ad makes reload return without touching the current ad.
            if (isLoading) { logMsg("reload(): already loading - skipping"); return; }
            if (mShown) { logMsg("reload(): can't reload while showing - skipping"); return; }

            clearLoaded();
            reloadTicks = 0;
            // With the rectangle zeroed, any later setup with a positive size differs by more than
            // 0.33 and reaches updatePositionImpl.
            mX = mY = mWidth = mHeight = 0;
            logMsg("reload()");
            reloadImpl();
            isLoading = true;
            // Every started reload also resets the native timer in GameAds.
            GameAds.resetNativeTime();

        } catch (Throwable t) { logException(t); };
    }

    public void setup(float x, float y, float width, float height  ) {

        try {

            // A zero or negative size is rejected before anything is stored.
            if (width <= 0 || height <= 0) { logMsg("Ignoring setup because of ==0 width or height"); return; }
            logMsg("setup(): x=[" + x + "], y=[" + y + "], w=[" + width + "], h=[" + height + "]");

            // If every value changes by 0.33 or less, nothing is applied; for example, moving x
            // from 100 to 100.2 keeps the old placement, while 100 to 100.5 reapplies it.
            if (Math.abs(width -  mWidth)  > 0.33f ||
                    Math.abs(height - mHeight) > 0.33f ||
                    Math.abs(x -      mX)      > 0.33f ||
                    Math.abs(y -      mY)      > 0.33f) {

                mX = x;
                mY = y;
                mWidth = width;
                mHeight = height;

                updatePositionImpl();
            }

        } catch (Throwable t) { logException(t); };
    }

    public void onResize() {// forces setup() to reapply the current position

        try {

            if (!mInitted) return;
            float x = mX, y = mY, width = mWidth, height = mHeight;
            // Overwriting the stored values with -1200 and 0 makes the saved rectangle differ by
            // more than 0.33 when it is passed back, so updatePositionImpl runs again with the
            // same values; a saved width or height of 0 is still ignored by setup.
            mY = mX = -1200;
            mWidth = mHeight = 0;
            setup(x, y, width, height);

        } catch (Throwable t) { logException(t); };
    }

    public void show(float alpha) {

        try {

            if (!mInitted) return;
            logMsg("show()");
            if (mShown) { logMsg("show(): already shown!"); return; }
            showImpl(alpha);
            // Set only after showImpl returns, so if showImpl throws the ad stays marked hidden.
            mShown = true;

        } catch (Throwable t) { logException(t); };
    }

    public void setAlpha(float alpha) {

        try {
            // Unlike the other entry points, there is no init check here.
            setAlphaImpl(alpha);
        } catch (Throwable t) { logException(t); };
    }

    public void ensureHidden() {

        try {

            if (!mInitted) return;
            // Calls the hook with true whatever mShown is, and leaves mShown and showCounter
            // untouched.
            hideImpl(true);

        } catch (Throwable t) { logException(t); };
    }

    public void hide() {

        try {

            if (!mInitted) return;
            logMsg("hide()");
            if (!mShown) { logMsg("hide(): already hidden"); return; }
            // A throwing hideImpl is logged on its own, so the counter and flag below are still
            // updated.
            try {
                hideImpl(false);
            } catch (Throwable t1) { logException(t1); }

            showCounter++;
            final long curTime = System.currentTimeMillis();
            // Must be cleared before the reload below, because reload refuses to run while mShown
            // is true.
            mShown = false;

            // Example: if the third hide comes 60000 ms after the last reload, 60000 > 53300, so
            // the counter resets and reload runs; at 50000 ms it is skipped and the counter keeps
            // rising until the time check passes.
            if ((showCounter >= RELOAD_FREQ) && (curTime - lastReloadTime) > 53300L) {
                logMsg("shown enough of this one - try reloading!");
                showCounter = 0;
                lastReloadTime = curTime;
                reload();
            }

        } catch (Throwable t) { logException(t); };
    }

    protected void onLoaded(boolean needsMuting) {

        try {

            logMsg("onLoaded()");
            isLoading = false;
            setLoaded();
            this.needsMuting = needsMuting;
            numLoads++;

        } catch (Throwable t) { logException(t); };
    }

    protected void onFailedLoading() {

        try {

            logMsg("onFailedLoading()");
            isLoading = false;
            clearLoaded();
            GameAds.onFailedNative(this);

        } catch (Throwable t) { logException(t); };
    }

    protected void setTag(String tag) {
        super.setName(tag + NATIVE_TAG);
    }

    @Override
    protected void onAdTypeExpiredImpl() {

        try {

            reloadTicks = 12;
            // Like the other ad types, expiry sets reloadTicks to 12 and reports this instance to
            // GameAds.
            GameAds.onNativeAdExpired(this);

        } catch (Throwable t) { logException(t); };
    }

}
