package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.function.Consumer;

/** Stand-in for the AdMob SDK's MobileAds (not the real SDK): start always completes, loads answer on the main looper. */
public class MobileAds {
    /** Stand-in setting for tests: when true, every AdMob load answers no-fill (AdRequest.ERROR_CODE_NO_FILL). */
    public static boolean noFill = false;
    /** Stand-in setting for tests: when true, native ads load with video content. */
    public static boolean nativeHasVideo = false;
    /** Stand-in setting for tests: when true, showing a full-screen ad fails instead. */
    public static boolean showFails = false;
    /** Stand-in setting for tests: when true, a rewarded ad is closed before its end and grants nothing. */
    public static boolean closedEarly = false;
    /** Stand-in only: the last value given to setAppMuted. */
    public static boolean appMuted = false;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }

    public static void setAppMuted(boolean muted) { appMuted = muted; }

    /** Stand-in only: answers a load on the main looper, with the ad or, while noFill is set, a no-fill error. */
    static void answerLoad(Runnable loaded, Consumer<LoadAdError> failed) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (noFill) failed.accept(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
            else loaded.run();
        });
    }
}
