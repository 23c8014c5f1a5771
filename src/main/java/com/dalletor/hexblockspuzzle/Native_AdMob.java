/*
 * Loads an AdMob native ad through an AdLoader, inflates it into a TemplateView and hosts that
 * view in a private FrameLayout laid over the activity content. reloadImpl builds and starts the
 * request. Its forNativeAd callback destroys any previous ad, swaps the new template into the
 * shared view field and reports the load with a video flag. Its listener reports failures.
 * showImpl attaches the view and the frame lazily, and getFrameLayoutParams turns mWidth, mHeight,
 * mX and mY into size and margins. hideImpl detaches only the view and leaves the frame attached.
 */
package com.dalletor.hexblockspuzzle;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.dalletor.common.Utils;

public class Native_AdMob extends UniNative{

    public Native_AdMob() { setTag("[==ADMOB==]"); }

    /**
     * Cached params returned by getFrameLayoutParams; the object is replaced only when the size
     * changes, otherwise its margins are updated in place.
     */
    protected FrameLayout.LayoutParams mLayoutParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);

    /**
     * Built on the first reload and reused, so the mute flag is read from AdMobShared.isMuted only
     * at that time.
     */
    private NativeAdOptions mNativeAdOptions;
    private NativeAd mNativeAd;
    /**
     * Created on the first delivered ad and kept across reloads; showImpl adds it to the activity
     * content once.
     */
    private FrameLayout mFrameLayout;

    /**
     * Errors are logged, not thrown. The field still holds the destroyed ad until the next load
     * replaces it.
     */
    private void destroyNativeAd() {
        try {
            if (mNativeAd != null) {
                logMsg("calling mNativeAd.destroy()");
                mNativeAd.destroy();
            }
        } catch (Throwable t) {
            logException(t);
        }
    }

    @Override
    protected void reloadImpl() {

        // Marks the unit as not loaded before the new request starts.
        clearLoaded();

        if (mNativeAdOptions == null) {
            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(AdMobShared.isMuted)
                    .build();

            mNativeAdOptions = new NativeAdOptions.Builder()
                    .setMediaAspectRatio(NativeAdOptions.MEDIA_ASPECT_RATIO_LANDSCAPE)
                    .setVideoOptions(videoOptions)
                    .build();
        }

        AdLoader.Builder builder = new AdLoader.Builder(GameAds.mainActivity, "ca-app-pub-XXXXXXXXXXXXXXXX/NNNNNNNNNN");
        builder.withNativeAdOptions(mNativeAdOptions);

        builder.forNativeAd(
                ad -> {
                    try {
                        Activity activity = GameAds.mainActivity;
                        // An ad that arrives while the activity is rotating or finishing is
                        // destroyed at once, and onLoaded is not called for it.
                        if (activity.isChangingConfigurations() || activity.isFinishing()) {
                            logMsg("calling NativeAd.destroy()");
                            ad.destroy();
                            return;
                        }

                        // The previous ad is destroyed before being replaced, so only one NativeAd
                        // is held at a time.
                        destroyNativeAd();

                        Native_AdMob.this.mNativeAd = ad;
                        if (mFrameLayout == null) {
                            mFrameLayout = new FrameLayout(activity);
                            mFrameLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        }
                        else {
                            // When the frame is reused, the old template is removed before the new
                            // one is inflated.
                            if (view != null) {
                                mFrameLayout.removeView(view);
                            }
                        }

                        // attachToRoot is false, so the template joins the frame only in showImpl.
                        TemplateView template = (TemplateView) activity.getLayoutInflater().inflate(R.layout.admob_native_ad, mFrameLayout, false);

                        try{
                            // Call-to-action text size comes from the screen category: 2 or more
                            // gives 29, 1 gives 22, and any other value leaves it at 0.
                            final int size = GameActivity.single.screenSizeCategory;
                            float textSize = 0;
                            if (size >= 2) {
                                textSize = 29;
                            }
                            else if (size == 1) {
                                textSize = 22;
                            }

                            // Apply the resources to the template view.

                            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withCallToActionTextSize(textSize).build();
                            template.setStyles(styles);

                            template.setNativeAd(ad);
                        }
                        catch(Throwable t){
                            // A styling or binding failure is logged, and the template is still
                            // used and the load still reported.
                            logException(t);
                        }

                        view = template;

                        // These callbacks only log measure and layout passes.
                        template.callbacks = new TemplateView.Callbacks() {
                            @Override
                            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                                logMsg("TemplateView.onMeasure("+widthMeasureSpec+","+heightMeasureSpec+")");
                            }

                            @Override
                            public void onLayout(boolean changed, int left, int top, int right, int bottom) {
                                logMsg("onLayout(): changed = [" + changed + "], left = [" + left + "], top = [" + top + "], right = [" + right + "], bottom = [" + bottom + "]");
                            }
                        };

                        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                        boolean isVideo = false;

                        logMsg("rating is: " + ad.getStarRating());

                        try {
                            // mNativeAd is the same ad as the callback parameter at this point.
                            MediaContent mediaContent = mNativeAd.getMediaContent();
                            if (mediaContent != null) {
                                isVideo = mediaContent.hasVideoContent();
                            }
                        } catch (Throwable t) {
                            logException(t);
                        }

                        // A missing or failing media check reports the ad as non-video.
                        onLoaded(isVideo);
                    } catch (Throwable t){
                        logException(t);
                    }
                });

        // onAdLoaded only logs; the forNativeAd callback handles the delivered ad.
        AdListener adListener = new AdListener() {
            @Override
            public void onAdLoaded() {
                try {
                logMsg("AdLoader.onAdLoaded()");
                }catch(Throwable t){
                    logException(t);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                try {
                String message = "Failed to load native ad: " + adError.getMessage();
                // Severity only chooses the log level; onFailedLoading is called in both cases.
                boolean serious = AdMobShared.is_LoadAdError_serious(adError);
                if(serious)
                    logErr(message);
                else
                    logMsg(message);

                onFailedLoading();
                }catch(Throwable t){
                    logException(t);
                }
            }
        };

        AdLoader adLoader = builder.withAdListener(adListener).build();
        // The shared AdMobShared.adReq is used for every request.
        adLoader.loadAd(AdMobShared.adReq);
    }

    @Override
    protected void destroyImpl() {
        destroyNativeAd();
    }

    @Override
    protected void updatePositionImpl() {
        logMsg("updatePositionImpl()...");
        if (view != null) {
            FrameLayout.LayoutParams params = getFrameLayoutParams();
            if(view!=null){

                // WRAP_CONTENT is negative, so the media and ad views are resized only for an
                // explicit height.
                if(params.height>0){
                    float height = Utils.convertPixelsToDp(params.height);
                    View media = view.findViewById(R.id.media_view);
                    View ad = view.findViewById(R.id.native_ad_view);

                    ViewGroup.LayoutParams mediaParams = media.getLayoutParams();
                    ViewGroup.LayoutParams adParams = ad.getLayoutParams();

                    int oldHeightMedia = mediaParams.height;
                    int oldHeightCombined = adParams.height;

                    // 175 + h - 350 equals h - 175 dp. For example, a 400 dp frame height gives a
                    // 225 dp media view and a 400 dp ad view.
                    mediaParams.height = (int) (Utils.convertDpToPixels(175 + height - 350));
                    adParams.height = (int) Utils.convertDpToPixels(height);

                    media.setLayoutParams(mediaParams);
                    ad.setLayoutParams(adParams);

                    logMsg("resizing mediaView: " + oldHeightMedia + "->" + mediaParams.height + ", combined view: " + oldHeightCombined + "->" + adParams.height);
                }

                logMsg("updatePositionImpl(): view.setLayoutParams()...");
                // The outer params carry the x and y margins, so position is applied even when no
                // height is set.
                view.setLayoutParams(params);
            }
        }
    }

    @Override
    protected void showImpl(float alpha) {

        // Before the first delivered ad there is no frame, so nothing is shown.
        if (mFrameLayout != null) {
            // The view is attached only when it has no parent, with the current size, margins and
            // alpha.
            if (view.getParent() == null) {
                FrameLayout.LayoutParams params = getFrameLayoutParams();
                view.setLayoutParams(params);
                view.setAlpha(alpha);
                mFrameLayout.addView(view);
                view.forceLayout();
                view.requestLayout();
            }

            // The frame is added full-screen to the activity once and stays there across hides.
            if (mFrameLayout.getParent() == null) {
                GameAds.mainActivity.addContentView(mFrameLayout,
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }

            // This keeps the ad layer above content views added later.
            mFrameLayout.bringToFront();
        }
    }

    @Override
    protected void setAlphaImpl(float value) {
        if (view != null)
            view.setAlpha(value);
    }

    @Override
    protected void hideImpl(final boolean ensureIsHidden) {
        try {
            // Only the view is removed; the frame stays attached to the activity.
            if(view!=null && view.getParent()!=null)
            if (mFrameLayout != null) {
                mFrameLayout.removeView(view);
            }
        } catch (Throwable t) {
            logException(t);
        }
    }

    protected FrameLayout.LayoutParams getFrameLayoutParams() {
        try {
            // A size of 0 means WRAP_CONTENT. Other values are truncated, so an mWidth of 300.7
            // gives 300.
            int width = (int) mWidth; if(width == 0) width = FrameLayout.LayoutParams.WRAP_CONTENT;
            int height = (int) mHeight; if(height == 0) height = FrameLayout.LayoutParams.WRAP_CONTENT;

            int x = (int) mX;
            int y = (int) mY;

            if (width != mLayoutParams.width || height != mLayoutParams.height) {
                mLayoutParams = new FrameLayout.LayoutParams(width, height);
            }

            mLayoutParams.setMargins(x, y, 0, 0);
        } catch (Throwable t) {
            logException(t);
        }
        // If an exception occurs, the previous params are returned unchanged.
        return mLayoutParams;
    }

    @Override
    protected void expireImpl() {
        destroyNativeAd();
    }

    @Override
    protected boolean initImpl() {
        // No setup is needed here, because the options and the frame are created lazily.
        return true;
    }

}
