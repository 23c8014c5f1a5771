package com.dalletor.common;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalletor.hexblockspuzzle.GameActivity;
import com.dalletor.hexblockspuzzle.JNILib;

/**
 * Overlay over the game that shows the native log text, refreshed while it is shown. It takes
 * the touches until make_click_through lets them pass to the game below.
 */
public class LogView extends TextView {
    private static final long REFRESH_MILLIS = 500;
    private final GameActivity mActivity;
    private boolean mClickThrough = false;

    private final Runnable mRefresh = new Runnable() {
        public void run() {
            try {
                setText(JNILib.get_log_view_text());
                if (isAttachedToWindow())
                    postDelayed(mRefresh, REFRESH_MILLIS);
            } catch (Throwable th) {
                Utils.printException(th);
            }
        }
    };

    public LogView(GameActivity activity) {
        super(activity);
        mActivity = activity;
        setBackgroundColor(0x80000000);
        setTextColor(Color.WHITE);
        setTextSize(10);
        setClickable(true);
    }

    /** Adds the overlay once; it refreshes while attached **/
    public void add_self() {
        Utils.ensure_ui_thread();
        if (getParent() == null) {
            mActivity.addContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mRefresh.run();
    }

    public void make_click_through() {
        mClickThrough = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !mClickThrough && super.onTouchEvent(event);
    }
}
