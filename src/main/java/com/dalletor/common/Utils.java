/*
 * Keeps a tag, an activity and a screen density in static fields that every helper reads. Logging
 * writes under the tag, dialogs are built on the activity and posted to its UI thread, and the dp
 * conversions scale by the density. init sets the tag and the activity, and initScreen must come
 * after it because it reads the activity's display. Until initScreen succeeds the density stays
 * 1.0, so the conversions return their input unchanged. The preference helper writes a whole
 * mixed-type map with one commit.
 */
package com.dalletor.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Map;

/**
 * Logging, dialogs and unit conversions shared by the game's Java side. init must run before the
 * dialogs and conversions are used; logging works before it with an empty tag.
 */
public class Utils {
    /**
     * Empty until init runs, so early log lines go out with an empty tag.
     */
    private static String mTag = "";
    private static Activity mActivity;
    /**
     * Stays 1.0, making dp and pixels equal, until initScreen reads the display.
     */
    private static float mDensity = 1.0f;

    public static void init(String tag, Activity activity) {
        mTag = tag;
        mActivity = activity;
    }

    /** Reads the display density used by the dp conversions **/
    public static void initScreen() {
        // If init has not run, mActivity is null; the resulting exception is caught and logged and
        // the density keeps its previous value.
        try {
            DisplayMetrics dm = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            mDensity = dm.density;
        } catch (Throwable th) {
            printException(th);
        }
    }

    public static void printDebug(String message) {
        Log.d(mTag, message);
    }

    public static void printInfo(String message) {
        Log.i(mTag, message);
    }

    public static void printError(String message) {
        Log.e(mTag, message);
    }

    public static void printException(Throwable th) {
        Log.e(mTag, "Exception: " + th, th);
    }

    /**
     * The tag variants keep mTag as the log tag and put the given tag in front of the message,
     * e.g. tag "[IAB]" and message "x" log "[IAB] x".
     */
    public static void printDebugWithTag(String tag, String message) {
        printDebug(tag + " " + message);
    }

    public static void printInfoWithTag(String tag, String message) {
        printInfo(tag + " " + message);
    }

    public static void printErrorWithTag(String tag, String message) {
        printError(tag + " " + message);
    }

    /**
     * The throwable goes to Log.e as its own argument, so its stack trace is logged along with the
     * message.
     */
    public static void printExceptionWithTag(String tag, Throwable th) {
        Log.e(mTag, tag + " Exception: " + th, th);
    }

    /** Logs an error with the caller's stack when called off the main thread **/
    public static void ensure_ui_thread() {
        // Creating the exception captures the caller's stack, so the log shows where the
        // off-thread call came from.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            printException(new IllegalStateException("Not on the UI thread: " + Thread.currentThread().getName()));
        }
    }

    public static void alertDialog(final String title, final String message) {
        try {
            // Dialogs must be built and shown on the UI thread, so the work is posted there;
            // callers on any thread can use this.
            mActivity.runOnUiThread(() -> {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setMessage(message)
                            .setPositiveButton(android.R.string.ok, null);
                    // A null or empty title leaves the dialog without one, which is how the
                    // resource overload's titleId of 0 shows no title.
                    if (title != null && title.length() > 0)
                        builder.setTitle(title);
                    builder.show();
                } catch (Throwable th) {
                    printException(th);
                }
            });
        } catch (Throwable th) {
            printException(th);
        }
    }

    /** A titleId of 0 shows no title **/
    public static void alertDialog(int titleId, int messageId) {
        try {
            // getString throws for an unknown resource id; that is caught and logged, and no
            // dialog appears.
            alertDialog(titleId == 0 ? "" : mActivity.getString(titleId), mActivity.getString(messageId));
        } catch (Throwable th) {
            printException(th);
        }
    }

    public static float convertDpToPixels(float dp) {
        // e.g. 10 dp at density 2.0 gives 20 px, and convertPixelsToDp turns 20 px back into 10
        // dp.
        return dp * mDensity;
    }

    public static float convertPixelsToDp(float px) {
        return px / mDensity;
    }

    /** Puts each value by its type and commits; commit blocks, hence the worker thread **/
    public static void setSharedPreferencesObjects_WorkerThread(SharedPreferences prefs, Map<String, Object> objects) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, Object> entry : objects.entrySet()) {
            Object value = entry.getValue();
            // Any value that is not an Integer, Long, Float or Boolean, including a Double or
            // null, is stored as its String.valueOf text, so null becomes "null".
            if (value instanceof Integer)
                editor.putInt(entry.getKey(), (Integer) value);
            else if (value instanceof Long)
                editor.putLong(entry.getKey(), (Long) value);
            else if (value instanceof Float)
                editor.putFloat(entry.getKey(), (Float) value);
            else if (value instanceof Boolean)
                editor.putBoolean(entry.getKey(), (Boolean) value);
            else
                editor.putString(entry.getKey(), String.valueOf(value));
        }
        // All puts are written together by this one commit.
        editor.commit();
    }
}
