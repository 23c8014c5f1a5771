/*
 * Reports each measure and layout pass to callbacks when set; setNativeAd does nothing, whereas
 * the real template fills its views from the ad.
 */
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAd;

/** Stand-in for the native templates' TemplateView (not the real library): a plain FrameLayout holding the inflated native ad views. */
public class TemplateView extends FrameLayout {
    public static String TAG = "TemplateView";
    public static String ADS_TAG = "[Native]";

    public interface Callbacks {
        void onMeasure(int widthMeasureSpec, int heightMeasureSpec);

        void onLayout(boolean changed, int left, int top, int right, int bottom);
    }

    public Callbacks callbacks;

    public TemplateView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setStyles(NativeTemplateStyle styles) {}

    public void setNativeAd(NativeAd nativeAd) {}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (callbacks != null) callbacks.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (callbacks != null) callbacks.onLayout(changed, left, top, right, bottom);
    }
}
