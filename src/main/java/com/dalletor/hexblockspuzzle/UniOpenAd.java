/*
 * Drives a single ad through request, present and destroy. Subclasses do the network work in three
 * hooks and report back through onSuccess, onFailedToLoad, onShown and onDismissed. isLoading and
 * isShowing keep these from overlapping: request is refused while loading or showing, and present
 * is refused while showing. onDismissed ends the showing state and drops the used ad. present also
 * requires a minimum gap since the last show.
 */
package com.dalletor.hexblockspuzzle;

public abstract class UniOpenAd extends ExpirableAd {// Everything used by all types of UniOpenAd Classes

    public boolean isLoading = false;
    public boolean isShowing = false;
    public int reloadTicks = 0;

    /**
     * Wall-clock millisecond time of the last present that reached presentImpl; starting at 0 lets
     * the first one pass.
     */
    private long mLastShownMillis = 0;

    abstract protected void requestImpl();
    abstract protected void presentImpl();
    abstract protected void destroyImpl();

    public void request() {

        try {

            logMsg("request()");
            if (isLoading) {
                logMsg("already loading!");
                return;
            } else if (isShowing) {
                logMsg("can't load while showing!");
                return;
            }

            // The loaded state is cleared before requestImpl, so present refuses until onSuccess
            // marks the ad as loaded.
            reloadTicks = 0;
            clearLoaded();
            isLoading = true;
            requestImpl();

        } catch (Throwable t) { logException(t); };
    }

    public void present() {

        try {

            if (isShowing) { logMsg("present(): already showing!"); return; }
            if (isLoaded()) {

                // The gap is 60000*0.8 = 48000 ms, so a present 40000 ms after the last show is
                // skipped and one at 50000 ms goes ahead.
                logMsg("present()");

                // only show again if enough time has passed since the last show
                if (System.currentTimeMillis() - mLastShownMillis > 60000l*0.8) {
                    // isShowing is set before presentImpl, so another present() or request() is
                    // refused until onDismissed clears it, or until presentImpl throws.
                    isShowing = true;
                    mLastShownMillis = System.currentTimeMillis();
                    presentImpl();
                } else {
                    logMsg("present(): to early to show again - skipping");
                }
            } else
                logMsg("present(): not loaded, skipping");

        } catch (Throwable t) { isShowing = false; logException(t); };
    }

    public void destroy() {

        try {

            logMsg("destroy()");
            destroyImpl();

        } catch (Throwable t) { logException(t); };
    }

    protected void onShown() {

        try {

            // Only notifies GameAds; isShowing was already set in present.
            GameAds.onOpenedOpenAd();

        } catch (Throwable t) { logException(t); };
    }

    protected void onDismissed() {

        try {

            GameAds.onClosedOpenAd();
            isShowing = false;
            // A dismissed ad counts as used, so a new request is needed before the next present.
            clearLoaded();

        } catch (Throwable t) { logException(t); };
    }

    protected void onSuccess() {

        try {

            logMsg("successfully loaded!");
            isLoading = false;
            setLoaded();

        } catch (Throwable t) { logException(t); };
    }

    protected void onFailedToLoad(String msg, boolean isError) {

        try {

            if (isError)
                logErr("failed to load: " + msg);
            else
                logMsg("coudln't load: " + msg);
            GameAds.onFailedOpenAd(this);

        } catch (Throwable t) { logException(t); };

        // These resets run outside the try, so they happen even if logging or the GameAds call
        // throws; GameAds is notified before isLoading is cleared.
        isLoading = false;
        clearLoaded();
    }

    protected void setTag(String tag) {
        super.setName(tag + "[OpenAd]");
    }

    @Override
    protected void onAdTypeExpiredImpl() {

        try {

            reloadTicks = 12;
            // Expiry sets reloadTicks to 12 and hands this instance to GameAds.
            GameAds.onOpenAdExpired(this);

        } catch (Throwable t) { logException(t); };
    }
}
