/*
 * Abstract banner base class that wraps the provider *Impl hooks with an isInitted guard and error
 * logging. It keeps one ad view inside a RelativeLayout placed over the activity content. init
 * must run first; other public calls return early until then, and destroy clears the flag again.
 * reload clears the loaded state and calls reloadImpl, and subclasses report the result through
 * onLoaded or onFailed, which notify GameAds. Hiding sets the view to GONE and leaves it in the
 * layout.
 */
package com.dalletor.hexblockspuzzle;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public abstract class UniBanner extends ExpirableAd{

    public boolean isLoading = false;
    public boolean isInitted = false;

    public int showCounter = 0;
    public boolean isShown = false;

    /**
     * reloadTicks is reset to 0 on reload and set to 12 on expiry; shownTicks is reset by hide
     * once it exceeds 6.
     */
    public int reloadTicks = 0;
    public int shownTicks = 0;

    /**
     * Height in pixels, taken from view.getHeight().
     */
    public float bannerHeight = 0;

    protected static String TAG = "[==ADS==]";

    /**
     * Created lazily by setView and added to the activity once; later setView calls only clear its
     * children.
     */
    protected RelativeLayout rl;

    abstract void pauseImpl();
    abstract void resumeImpl();
    abstract void destroyImpl();

    abstract void initImpl(final float width, final float height);
    abstract void onResizeImpl(final float width, final float height);
    abstract void reloadImpl();

    abstract void onShownImpl();
    abstract void onHideImpl();

    protected void doShow(){
        try {
            if (view != null) {
                view.setVisibility(View.VISIBLE);

                // Bringing the layout to the front keeps the banner above content added later.
                rl.bringToFront();
            }
        }catch(Throwable t){
            logException(t);
        }
    }

    public void show() {
        if (!isInitted) {
            return;
        }
        if (!isLoaded())
            return;

        // isShown is set before the impl call, so it stays true even if showing throws.
        isShown = true;

        logMsg("show()");
        try {
            onShownImpl();
            doShow();
        }catch(Throwable t){
            logException(t);
        }
    }

    /**
     * silent only suppresses the log; the state change and onHideImpl still run.
     */
    private void do_hide(final boolean silent){
        try {
            isShown = false;
            if(!silent)
                logMsg("do_hide()");

            if (view != null) {
                view.setVisibility(View.GONE);
            }

            //also note, that it does NOT remove the view from layout
            onHideImpl();
        }catch(Throwable t){
            logException(t);
        }
    }

    public void off() {
        if (!isInitted) {
            return;
        }
        try{
            logMsg("off()");
            do_hide(false);
        }
        catch(Throwable t){
            logException(t);
        }
    }

    public void ensureHidden() {
        if (!isInitted) {
            return;
        }
        try {
            do_hide(true);
        }
        catch(Throwable t){
            logException(t);
        }
    }

    public void hide() {
        if (!isInitted) {
            return;
        }
        logMsg("hide()");

        try {
            // A show is counted only after more than 6 ticks. For example, shownTicks 7 while
            // shown adds 1 and resets ticks to 0, while shownTicks 4 changes nothing.
            if (shownTicks > 6) {
                showCounter += isShown ? 1 : 0;
                shownTicks = 0;
            }
            logMsg("hide(): showCounter = " + showCounter + ", shownTicks = " + shownTicks);
            do_hide(false);
        }
        catch(Throwable t){
            logException(t);
        }
    }

    void pause() {
        if (!isInitted) {
            return;
        }
        try{
            pauseImpl();
        }
        catch(Throwable t){
            logException(t);
        }
    }

    void resume() {
        if (!isInitted) {
            return;
        }
        try{
            resumeImpl();
        }
        catch(Throwable t){
            logException(t);
        }
    }

    void destroy() {
        if (!isInitted) {
            return;
        }
        try {
            destroyImpl();

            clearLoaded();
            isLoading = false;

            isShown = false;

            setView(null);
        }catch(Throwable t){
            logException(t);
        }

        // This is set outside the try, so init can run again even if teardown threw.
        isInitted = false;
    }

    void init() {
        if (!isInitted) {
            logMsg("init()");
            try {
                // Screen size comes from GameAds. If init fails, the banner stays uninitialized
                // and later calls are ignored.
                initImpl(GameAds.screenWidth, GameAds.screenHeight);
                isInitted = true;
                // A new banner starts hidden until show() is called.
                do_hide(false);
            } catch (Throwable t) {
                logException(t);
                isInitted = false;
            }
        }
    }

    private void do_reload(){
        try {
                    logMsg("do_reload()");

                    reloadTicks = 0;

                    clearLoaded();
                    // Loaded is cleared before the request, so show() does nothing until onLoaded
                    // runs.
                    isLoading = true;

                    reloadImpl();

                    GameAds.resetBannerTimer();
        }catch(Throwable t){
            logException(t);
        }
    }

    public void reload(){
        if(!isInitted) return;

        logMsg("reloading banner");
        do_reload();
    }

    protected void setView(View v){
        try {
            if (rl == null) {
                rl = new RelativeLayout(GameAds.mainActivity);
                GameAds.mainActivity.addContentView(rl, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            } else
                rl.removeAllViews();

            view = v;

            if (view != null) {
                RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                // Gravities that contain all the BOTTOM bits align to the bottom; any other
                // gravity aligns to the top.
                adParams.addRule((GameAds.gravity & Gravity.BOTTOM) == Gravity.BOTTOM ?
                        RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);

                adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                this.rl.addView(view, adParams);
            }
        }catch(Throwable t){
            logException(t);
        }
    }

    /**
     * Called by subclasses when the provider delivers a banner.
     */
    protected void onLoaded(){
        logMsg("received Banner OK!");
        setLoaded();
        isLoading = false;

        GameAds.onLoadedBanner(this);
    }

    protected void onFailed(final String errorReason){
        logMsg("failed to get Banner: " + errorReason);
        // Loaded state is left as do_reload cleared it.
        isLoading = false;

        GameAds.onFailedBanner(this);
    }

    protected View getView(){
        return view;
    }

    public void onResize(){
        try {
            // The impl resizes first, then the height is read from the resized view.
            onResizeImpl(GameAds.screenWidth, GameAds.screenHeight);
            final float oldHeight = bannerHeight;
            if (view != null)
                bannerHeight = view.getHeight();
            logMsg("height " + oldHeight + "->" + bannerHeight);
        } catch(Throwable t){
            logException(t);
        }
    }

    @Override
    protected void onAdTypeExpiredImpl(){
        try {
            // The counter is set before GameAds is told of the expiry.
            reloadTicks = 12;
            GameAds.onBannerExpired(this);
        }catch(Throwable t){
            logException(t);
        }
    }

    public void updateHeight(){
        if(view!=null){
            try {
                float height = view.getHeight();
                // Only a changed height is logged and stored.
                if(height != bannerHeight){
                    logMsg("height "+bannerHeight+"->" + height);
                    bannerHeight = height;
                }
            }catch(Throwable t){
                logException(t);
            }
        }
    }

    /**
     * Subclasses reach the view only through getView and setView.
     */
    private View view;

    protected void setTag(String tag){
        // The tag is suffixed with "[Banner]" to form the logging name.
        super.setName(tag+"[Banner]");
    }
}
