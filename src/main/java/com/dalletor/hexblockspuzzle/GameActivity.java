/*
 * Runs the game's main Android activity. onCreate shows a splash dialog and starts a timer, the
 * timer posts init() once isSplashDrawn is true, and init() does the rest of startup once: it
 * calls JNILib.forceLoad, picks a screen size category, creates the GameView and registers in-app
 * purchases. Static methods, most of them reached through the static single reference set in the
 * constructor, let other code ask for leaderboards, purchases, sharing, URLs, dimming and
 * orientation changes; they move the work onto the UI thread with runOnUiThread, and results bound
 * for native code are queued through mView.queueEvent. Native pause and resume are paired through
 * inJNIPause and driven by the lifecycle and by the screen-off and user-present broadcasts. Nearly
 * every step catches Throwable and logs it, so a failure in one step still lets the following
 * steps run.
 */
package com.dalletor.hexblockspuzzle;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.dalletor.common.GameServicesActivity;
import com.dalletor.common.GoogleGameServices;
import com.dalletor.common.InAppMaster;
import com.dalletor.common.LogView;
import com.dalletor.common.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * The instance is kept in the static field single, so the static entry points below act on
 * whichever activity was constructed last.
 */
public class GameActivity extends GameServicesActivity {    
    /** Tags **/
    public static final String TAG = "HexBlocksPuzzle";
    /**
     * Prefix that Utils receives for in-app purchase messages, from purchase() and from the
     * InAppMaster callbacks registered in init().
     */
    public static final String IAB_TAG = "[IAB]";
    public static final String EEA_TAG = "[EEA]";
    /**
     * Guards init(): the splash timer can post several init() calls before it is cancelled, and
     * each one after the first returns at once once this is true.
     */
    public volatile boolean inittedOnce = false;
    /**
     * True between onPause and onResume; the screen receiver reads it so that unlocking the device
     * does not resume native code while the activity itself is still paused.
     */
    private boolean inPause = false;    
    /**
     * Records whether JNILib.onAppPaused was the last native call, so JNIPause and JNIResume each
     * forward only on a real change. It starts false, so the JNIResume in init() does nothing
     * unless a pause came first.
     */
    private boolean inJNIPause = false;
        
    /** Constants **/
    private static final int DELAYDIALOG_CONSENT = 0;

    /**
     * Filled in init() from PackageInfo and shown in the privacy dialog header; stays null if
     * init() has not run or the lookup threw.
     */
    private static String mVersionString;
    private static int mVersionCode;

    /** Reference to the GameView **/
    GameView mView;
    /** Reference to the SplashView **/
    volatile SplashView splashView;
    /**
     * Background timer that polls isSplashDrawn; init() cancels it, purges it and clears the
     * field.
     */
    volatile Timer splashTimer;

    /**
     * Memory figures from the last getJavaMem log line; a new line is printed only when one of
     * them moves by more than 256 KB.
     */
    static long lastReportedFree;
    static long lastReportedTotal;

    /**
     * The full-screen splash dialog created in onCreate; dismissSplash closes it.
     */
    public volatile Dialog loading_dialog;

    /**
     * Latest snapshot bytes from game services; onSnapshotDataReceived stores them and raises
     * savedDataPending.
     */
    public byte[] savedGameData;
    public boolean savedDataPending = false;
    /**
     * Set in the constructor. Static helpers and inner runnables reach the activity through it,
     * and most static entry points return early while it is null.
     */
    public static GameActivity single;
    private LogView mLogView;

    /**
     * Screen size bucket chosen in init() from the physical diagonal: 0 small, 1 normal, 2 large,
     * 3 extra large.
     */
    public int screenSizeCategory = 0;
    public volatile String splashFileName;
    /**
     * Polled by the splash timer; init() is posted only once this becomes true.
     */
    volatile boolean isSplashDrawn = false;
    public volatile long splashViewStart = 0;
    public volatile int splashScale = 1;
    public volatile int splashColor = 0;

    /**
     * Lets initGooPlaServ do its setup only on the first onStart that gets through it.
     */
    private boolean firstGooPlaServ = true;
    /**
     * Cached result of the last sign-in check, which isLoggedIn returns.
     */
    private static boolean lastLoggedIn;
    /**
     * Receiver for screen-off and user-present broadcasts; non-null while registered on the
     * application context and cleared again in onStop.
     */
    BroadcastReceiver screenOnOffReceiver;
    /**
     * Created lazily by invokeBack and reused for every later back request.
     */
    private OnBackRunnable onBackRunnable = null;
    /**
     * The activity's private preferences, created lazily by ensureSharedPreferences.
     */
    private SharedPreferences mSharedPreferences = null;
    public ScreenLayoutSize screenLayoutSize = new ScreenLayoutSize();

    /**
     * Publishes this instance as single before onCreate runs, so static calls made during startup
     * already find it.
     */
    public GameActivity()
    {
        super();
        Log.d(TAG, "GameActivity constructed!");
        single = this;
        Utils.init(TAG, this);
    }

    public static void onGameLoaded()
    {
    }

    /**
     * Posts the leaderboard request to the UI thread after setting GameAds.skipNextOpenAd.
     * purchase, showAchievements and the rating dialog's store link set the same flag before they
     * leave the game screen.
     */
    public static void showLeaderboard(final String leaderboardID)
    {
        try
        {
            if(single == null)
                return;
            single.runOnUiThread(new Runnable(){
                public void run() {
                    try {
                        GameAds.skipNextOpenAd = 1;
                        GoogleGameServices.showLeaderboard(leaderboardID);
                    } catch (Throwable th) {
                        Utils.printExceptionWithTag("[GAPI]", th);
                    }
                }});
        }
        catch(Throwable th)
        {
            Utils.printExceptionWithTag("[GAPI]", th);
        }
    }

    /**
     * Before opening achievements, resubmits one cached score. TreeMap keeps board IDs sorted, so
     * firstKey is the smallest ID, and submitCachedScore removes that entry. With boards "b2" and
     * "a1" cached, only "a1" is sent on this call and "b2" waits for the next one.
     */
    public static void showAchievements()
    {
        try
        {
            if(single == null)
                return;
            if(single.submittedScores.size() > 0)
            {
                Utils.printDebugWithTag("[GAPI]", "Submitting 'warm-up' score to " + single.submittedScores.firstKey());
                single.submitCachedScore(single.submittedScores.firstKey());
            }
            single.runOnUiThread(new Runnable(){
                public void run() {
                    try {
                        GameAds.skipNextOpenAd = 1;
                        GoogleGameServices.showAchievements();
                    } catch (Throwable th) {
                        Utils.printExceptionWithTag("[GAPI]", th);
                    }
                }});
        }
        catch(Throwable th)
        {
            Utils.printExceptionWithTag("[GAPI]", th);
        }
    }

    /** Returns the last known sign-in state and refreshes it on the UI thread **/
    public static boolean isLoggedIn()
    {
        try
        {
            if(single == null)
                return lastLoggedIn;
            // Off the UI thread, the refresh posted here runs later, so this call returns the
            // previous value, which is false (the boolean default) until a refresh has completed.
            // On the UI thread, runOnUiThread runs the refresh at once, before the return.
            single.runOnUiThread(new Runnable(){
                public void run() {
                    try {
                        lastLoggedIn = GoogleGameServices.isSignedIn();
                    } catch (Throwable th) {
                        Utils.printExceptionWithTag("[GAPI]", th);
                    }
                }});
        }
        catch(Throwable th)
        {
            Utils.printExceptionWithTag("[GAPI]", th);
        }
        return lastLoggedIn;
    }

    /**
     * Unlike the other game-service calls here, this one calls GoogleGameServices on the caller's
     * own thread, passing percent through unchanged.
     */
    public static void unlockAchievement(String achievementId,  final int percent)
    {
        try
        {
            if(single == null)
                return;
            GoogleGameServices.unlockAchievement(achievementId, percent);
        }
        catch(Throwable th)
        {
            Utils.printExceptionWithTag("[GAPI]", th);
        }
    }

    /**
     * Hands the item name to InAppMaster.buy on the UI thread. Item status and price text from
     * InAppMaster reach native code through the callbacks registered in init().
     */
    public static void purchase(final String itemName)
    {
        try
        {
            if(single == null)
                return;
            single.runOnUiThread(new Runnable(){
                public void run() {
                    try {
                        GameAds.skipNextOpenAd = 1;
                        InAppMaster.buy(itemName);
                    } catch (Throwable th) {
                        Utils.printExceptionWithTag(IAB_TAG, th);
                    }
                }});
        }
        catch(Throwable th)
        {
            Utils.printExceptionWithTag(IAB_TAG, th);
        }
    }

    @Override
    public boolean shouldLoadFromSnapshot() {
        try {
            // Native code answers with an int and any nonzero value means true; if the native call
            // throws, the error is logged and the result is false.
            return JNILib.shouldDoSnapshots() != 0;
        } catch (Throwable th) {
            Utils.printExceptionWithTag("[GAPI]", th);
        }
        return false;
    }

    @Override
    public void onGameServicesConnected()
    {
    }

    void mainThreadTick()
    {
    }

    @Override
    public void onSnapshotDataReceived(byte[] data)
    {
        try
        {
            savedGameData = data;
            savedDataPending = true;
        }
        catch(Throwable th)
        {
            Utils.printExceptionWithTag("[GAPI]", th);
        }
    }

    @Override
    public void achievementReportedCallback(final String achievementName, final int percentCompleted)
    {
        try
        {
            // Forwards the report to native code through runInRenderThread instead of calling
            // JNILib on the caller's thread.
            this.runInRenderThread(new Runnable(){
                public void run() {
                    try {
                        Utils.printDebugWithTag("[GAPI]", "JNILib.achievementReportedCallback(" + achievementName + ", " + percentCompleted + ")");
                        JNILib.achievementReportedCallback(achievementName, percentCompleted);
                    } catch (Throwable th) {
                        Utils.printExceptionWithTag("[GAPI]", th);
                    }
                }});
        }
        catch(Throwable th)
        {
            Utils.printExceptionWithTag("[GAPI]", th);
        }
    }

    /**
     * Called from onStop and from the screen-off broadcast. The inJNIPause check means that a
     * screen-off followed by onStop calls JNILib.onAppPaused only once.
     */
    public void JNIPause()
    {
        try
        {
            if(!inJNIPause)
            {
                JNILib.onAppPaused();
                // Set only after the native call returns, so if onAppPaused throws the flag stays
                // false and the next JNIPause tries again.
                inJNIPause = true;
            }
        }
        catch(Throwable th)
        {
            Utils.printException(th);
        }
    }

    /**
     * Called from onResume, init() and the user-present broadcast; it forwards to
     * JNILib.onAppResumed only while a pause is outstanding.
     */
    public void JNIResume()
    {
        try
        {
            if(inJNIPause)
            {
                JNILib.onAppResumed();
                inJNIPause = false;
            }
        }
        catch(Throwable th)
        {
            Utils.printException(th);
        }
    }

    /** Is called whenever the activity does into the foreground/starts **/
    @Override
    protected void onStart()
    {
        // super.onStart has its own try, so a failure there still lets preferences, ads, game
        // services and the receiver be set up.
        try {
            super.onStart();
        } catch (Throwable th) {
            Utils.printException(th);
        }
        try {
            // Preferences must exist before initGooPlaServ, which passes mSharedPreferences to
            // GoogleGameServices.init.
            ensureSharedPreferences();
            GameAds.onStart();
            Utils.printDebug("GameActivity.onStart()");

            initGooPlaServ();

            // Registers the receiver again after onStop removed it; the null check inside skips
            // registration if it is already in place.
            registerBroadcastReceiver();
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    /** Is called whenever the activity does out of the foreground/stops **/
    @Override
    protected void onStop()
    {
        try {
            super.onStop();
        } catch (Throwable th) {
            Utils.printException(th);
        }
        try {
            // Unregisters from the same application context that registerBroadcastReceiver used,
            // and clears the field so the next onStart registers again.
            if (screenOnOffReceiver != null) {
                getApplicationContext().unregisterReceiver(screenOnOffReceiver);
                screenOnOffReceiver = null;
            }
            // Native code is paused whenever the activity stops, even if the screen is still on.
            JNIPause();
            Utils.printDebug("GameActivity.onStop(): isFinishing() = " + isFinishing());
            GameAds.onStop();
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    public void showAlert(int messageId)
    {
        try {
            // Resolves the string resource on single and shows it through BaseGameUtils.showAlert.
            BaseGameUtils.showAlert(single, single.getString(messageId));
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
        try {
            Utils.printDebug("onActivityResult("+ requestCode +","+responseCode+","+intent+")");
            // Results of the sign-in request go only to the sign-in handler; every other result
            // goes to the superclass.
            if (requestCode == GoogleGameServices.RC_SIGN_IN) {
                GoogleGameServices.onSignInActivityResult(intent);
            } else
                super.onActivityResult(requestCode, responseCode, intent);
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    /**
     * Does its work only on the first call. firstGooPlaServ is cleared after that pass even when
     * services were skipped for an old SDK or low memory, so later onStart calls do not retry.
     */
    private void initGooPlaServ()
    {
        try {
            if (firstGooPlaServ) {
                // Below Lollipop (API 21), game services stay off.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                {
                    Utils.printDebugWithTag("[GAPI]", "Disabling google services because SDK ver is too old: " + Build.VERSION.SDK_INT);
                }
                else
                {
                    // Stays 0 if the memory query throws, and the check below lets 0 through, so a
                    // device whose memory size is unknown still initializes services.
                    long totalMem = 0;
                    try
                    {
                        ActivityManager actManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                        actManager.getMemoryInfo(memInfo);
                        totalMem = memInfo.totalMem;
                        Utils.printInfo("System memory as reported by ActivityManager.MemoryInfo: "+(totalMem/1024)+"KB");
                    }
                    catch(Throwable sysMemEx)
                    {
                         Utils.printException(sysMemEx);
                    }
                    // Google services are skipped on devices with less than 384MB of RAM
                    if(totalMem <= 0 || totalMem >= 384 * 1024 * 1024) {
                        // 384 * 1024 * 1024 is 402,653,184 bytes: a 512 MB device passes, a 256 MB
                        // device does not.
                        GoogleGameServices.init(this, mSharedPreferences);
                    }
                }
            }
            firstGooPlaServ = false;
        } catch (Throwable th) {
            Utils.printExceptionWithTag("[GAPI]", th);
        }
    }

    /**
     * Registers the screen listener at most once. onStart and init() both call this, and the early
     * return prevents a second registration.
     */
    private void registerBroadcastReceiver()
    {
        try {
            if (screenOnOffReceiver != null) {
                return;
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF); //after user turns off phone or presses power button
            filter.addAction(Intent.ACTION_USER_PRESENT); //after user unlocks phone or press power button if no password lock is enabled

            screenOnOffReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        String action = intent.getAction();
                        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                            JNIPause();
                        }
                        // Unlocking resumes native code only if the activity is not paused;
                        // otherwise the JNIResume in onResume covers it.
                        if (action.equals(Intent.ACTION_USER_PRESENT)) {
                            if (!single.inPause)
                                JNIResume();
                        }
                    } catch (Throwable th) {
                        Utils.printException(th);
                    }
                }
            };
            // Registered on the application context, the same context onStop unregisters from.
            getApplicationContext().registerReceiver(screenOnOffReceiver, filter);
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    private void ensureSharedPreferences()
    {
        try {
            if (mSharedPreferences == null) {
                // getPreferences(MODE_PRIVATE) gives the activity's own preferences file; it is
                // fetched once and reused.
                mSharedPreferences = getPreferences(Context.MODE_PRIVATE);
            }
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    /** Second-stage initialization, run once the splash screen has been drawn **/
    private void init()
    {
        Utils.printDebug("GameActivity.init(): " + inittedOnce);
        // The splash timer can queue several init() calls before it is cancelled; every call after
        // the first returns here.
        if(inittedOnce)
            return;
        try {
            Utils.initScreen();
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mVersionString = pInfo.versionName;
            mVersionCode = pInfo.versionCode;
            Utils.printInfo("version is: " + mVersionString + ", code: " + mVersionCode);
            // Only logs the installed Play services version beside the compiled-in one. If that
            // package is missing, getPackageInfo throws, the log line is skipped, and the app
            // version read above is kept.
            PackageInfo packInf = getPackageManager().getPackageInfo("com.google.android.gms", 0);
            Utils.printInfoWithTag("[GAPI]", "GoogApi version is: " + packInf.versionName + ", code: "
                    + packInf.versionCode + ", embedded code: "
                    + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        } catch (Throwable th) {
            Utils.printException(th);
        }

        try {
            // String setup has its own try, so a failure there still lets native loading and the
            // view be created.
            GameStrings.init(this);
        } catch (Throwable th) {
            Utils.printException(th);
        }

        try {
            ensureSharedPreferences();
        } catch (Throwable th) {
            Utils.printException(th);
        }

        try {
            GameAds.mainActivity = this;
            // Set before the native load, so timer posts already queued return early from this
            // point on.
            inittedOnce = true;
            JNILib.forceLoad();
            JNIResume();
            // Stopping the timer ends the 250 ms polling, and purge drops the cancelled task from
            // its queue.
            splashTimer.cancel();
            splashTimer.purge();
            splashTimer = null;
            // get size, the longer side first
            DisplayMetrics dm = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int bigLengthPix = dm.widthPixels;
            int smallLengthPix = dm.heightPixels;
            if (bigLengthPix < smallLengthPix) {
                int tmp = bigLengthPix;
                bigLengthPix = smallLengthPix;
                smallLengthPix = tmp;
            }
            // The long side is divided by xdpi and the short side by ydpi whatever the
            // orientation. At 1920x1080 with 440 dpi on both axes this gives 4.36 by 2.45 inches
            // and a diagonal of about 5.0.
            double bigLengthInch = ((double) bigLengthPix) / dm.xdpi;
            double smallLengthInch = ((double) smallLengthPix) / dm.ydpi;
            double diagSquareInch = bigLengthInch * bigLengthInch + smallLengthInch * smallLengthInch;
            double diagInch = Math.sqrt(diagSquareInch);
            // The replace turns a decimal comma from the default locale into a point, so the log
            // reads the same in every locale.
            Utils.printInfo("Screen size is: " + String.format("%.2f\"", bigLengthInch).replace(",", ".") + "x" + String.format("%.2f\"", smallLengthInch).replace(",", ".") + " (" + String.format("%.2f\"", diagInch).replace(",", ".") + ")" + "[" + bigLengthPix + "x" + smallLengthPix + "]");

            // Thresholds on the diagonal: under 4 inches small (0), under 9 normal (1) or large
            // (2), under 14 large (2), otherwise extra large (3). The 5.0-inch example above lands
            // in normal.
            if (diagInch < 4.0) {
                Utils.printInfo("Choosing screen size category SMALL(4\")");
                screenSizeCategory = 0;
            } else if (diagInch < 9.0) {
                // Between 4 and 9 inches, a long side over 6 inches with an aspect ratio under
                // 1.55 counts as large. For example, 2048x1536 at 320 dpi is 6.4 by 4.8 inches,
                // diagonal 8.0 and ratio 1.33, so category 2; a 16:9 screen with the same diagonal
                // has ratio 1.78 and stays normal.
                if (bigLengthInch > 6.0 && bigLengthInch / smallLengthInch < 1.55) {
                    Utils.printInfo("Choosing screen size category LARGE(10\") because of unusual aspect ratio for a 7\" tablet");
                    screenSizeCategory = 2;
                } else {
                    Utils.printInfo("Choosing screen size category NORMAL(7\")");
                    screenSizeCategory = 1;
                }
            } else if (diagInch < 14.0) {
                screenSizeCategory = 2;
                Utils.printInfo("Choosing screen size category LARGE(10\")");
            } else {
                screenSizeCategory = 3;
                Utils.printInfo("Choosing screen size category XLARGE");
            }
        }
        catch (Throwable th)
        {
            Utils.printException(th);
        }
        // The view is created outside the try above, so it is set up even if native loading or the
        // metrics step threw.
        mView = new GameView(this.getApplication());
        setContentView(mView);
        // Second registration attempt after the one in onStart; the null check inside skips it if
        // the receiver already exists.
        registerBroadcastReceiver();

        try
        {
            // The first list names all three products and the second repeats only the two hint
            // packages, leaving remove_ads out. Both callbacks pass their values to native code
            // through runInRenderThread.
            InAppMaster.init(this, JNILib.getLevelInfo(getAssets()), Arrays.asList(new String[]{"hintpackage_0", "hintpackage_1", "remove_ads"}),
                    Arrays.asList(new String[]{"hintpackage_0", "hintpackage_1"}),
                    new InAppMaster.Callbacks() {
                @Override
                public void onItem(final String itemName, final int status) {
                    try {
                        runInRenderThread(new Runnable() {
                            public void run() {
                                Utils.printDebugWithTag(IAB_TAG, "JNILib.onItem(" + itemName + "," + status + ")");
                                JNILib.onItem(itemName, status);
                            }
                        });
                    } catch (Throwable th) {
                        Utils.printExceptionWithTag(IAB_TAG, th);
                    }
                }

                @Override
                public void onSkuDetails(final String itemName, final String pullText) {
                    try {
                        runInRenderThread(new Runnable() {
                            public void run() {
                                Utils.printDebugWithTag(IAB_TAG, "JNILib.onSkuDetails(" + itemName + "," + pullText + ")");
                                JNILib.onSkuDetails(itemName, pullText);
                            }
                        });
                    } catch (Throwable th) {
                        Utils.printExceptionWithTag(IAB_TAG, th);
                    }
                }
            });
        }
        catch (Throwable iabEx)
        {
            Utils.printExceptionWithTag(IAB_TAG, iabEx);
        }
    }
            
    public void dismissSplash()
    {
        try
        {
            // The null test runs on the caller's thread. The dialog is dismissed and splashView
            // cleared on the UI thread, so a call made after that has run does nothing.
            if(splashView != null)
            {
                runOnUiThread(new Runnable(){public void run(){
                    try
                    {
                        single.loading_dialog.dismiss();
                        single.splashView = null;
                    }
                    catch(Throwable th)
                    {
                        Utils.printException(th);
                    }}});
            }
        }
		catch(Throwable th)
        {
            Utils.printException(th);
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            Utils.printDebug("GameActivity.onCreate()");
            // An exception left uncaught on a thread without its own handler is logged with its
            // message, its cause's message and the full stack trace, and then the process exits
            // with status 11.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    String message = throwable.getMessage();
                    Throwable cause = throwable.getCause();
                    String exceptionMessage = "[HANDLER] Unhandled exception: " + message+ ","+(cause == null ? "unknown" : cause.getMessage())+","+ Log.getStackTraceString(throwable) ;
                    Log.e(TAG, exceptionMessage);
                    System.exit(11);
                }
            });
        }
        catch(Throwable th)
        {
            Utils.printException(th);
        }

        try
        {
            // super.onCreate has its own try, so a failure there still lets the splash be shown.
            super.onCreate(savedInstanceState);
        }
        catch(Throwable th)
        {
            Utils.printException(th);
        }
        try
        {
            // Volume keys, which dispatchKeyEvent leaves to the system, then adjust the music
            // stream.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        catch(Throwable th)
        {
            Utils.printException(th);
        }

        try
        {
            DisplayMetrics dm = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);

            final int screenX = dm.widthPixels;
            final int screenY = dm.heightPixels;

            if (getWindow() != null) {
                // A black window background, so the area behind the transparent splash dialog is
                // black.
                getWindow().setBackgroundDrawable(new ColorDrawable(0xFF000000));
            } else {
                Utils.printDebug("Window is NULL in Activity.onCreate()");
            }
            // The splash is a non-cancelable full-screen dialog with a transparent window, holding
            // a SplashView sized to the screen in pixels.
            Dialog dialog = new Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
            final Window window = dialog.getWindow();
            if(window != null)
                window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            splashView = new SplashView(this, this.getApplicationContext(), screenX, screenY);
            dialog.setContentView(splashView);
            dialog.setCancelable(false);
            dialog.show();
            loading_dialog = dialog;
            // Poll until the splash has been drawn, then finish initialization
            splashTimer = new Timer();
            // First check after 500 ms, then every 250 ms. The timer thread only reads
            // isSplashDrawn and posts init() to the UI thread, so init() can be queued more than
            // once before it cancels the timer.
            splashTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {

                    if(single != null && single.isSplashDrawn)
                        single.runOnUiThread(new Runnable() {
                            public void run() {
                                Utils.printDebug("TimerTask.tick()");
                                single.init();
                            }
                        });
                }
            }, 500, 250);
        }
        catch(Throwable th)
        {
            Utils.printException(th);
        }
    }
	
    /** Is called whenever the activity does into the background/pauses **/
    @Override
    protected void onPause()
    {
        try {
            super.onPause();
        } catch (Throwable th) {
            Utils.printException(th);
        }
        try {
            inPause = true;
            if (mView != null) {
                // mView stays null until init() has run, so a pause during the splash skips the
                // view.
                mView.onPause();
            }
            GameAds.onPause();
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    /** Is called whenever the activity does into the foreground/resumes **/
    @Override
    protected void onResume()
    {
        try {
            super.onResume();
            // GoogleGameServices.onResume shares the try with super.onResume and is skipped if
            // super throws.
            GoogleGameServices.onResume();
        } catch (Throwable th) {
            Utils.printException(th);
        }
        try {
            inPause = false;

            Utils.printDebug("Activity.onResume()...");
            // Resume only when the keyguard is not showing; otherwise wait for USER_PRESENT
            if (!((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode())
                JNIResume();
        } catch (Throwable th) {
            Utils.printException(th);
            // If the keyguard check itself throws, native code is resumed anyway.
            JNIResume();
        }
        try {
            if (mView != null) {
                mView.onResume();
                // After the view resumes, JNILib.onStallEnded is queued through the view's event
                // queue.
                mView.queueEvent(JNILib::onStallEnded);
            }
            GameAds.onResume();

        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    @Override
    public void onDestroy()
    {
        try {
            Utils.printDebug("onDestroy()");
            InAppMaster.destroy();
            GameAds.onDestroy();
        } catch (Throwable th) {
            Utils.printException(th);
        }
        try {
            super.onDestroy();
        } catch (Throwable th) {
            Utils.printException(th);
        }
        // Ends the whole process once the activity is destroyed, so static state such as single
        // and the cached scores does not carry over to a new activity.
        System.exit(0);
    }

    @Override
    public void onBackPressed()
    {
        try {
            // If GameAds reports that it handled the press, the activity stays as it is; otherwise
            // moveTaskToBack(true) sends the task to the background instead of finishing it.
            if (GameAds.onBackPressed())
                return;

            moveTaskToBack(true);
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    /**
     * Returns the heap size the runtime has reserved (totalMemory), not the memory in use, or 0 if
     * the query throws. Logging is throttled: if free memory drops from 10,000 KB to 9,800 KB
     * nothing is printed, but a drop to 9,700 KB logs a line and becomes the new baseline.
     */
    public static long getJavaMem()
    {
        long totMem = 0;
        try {
            totMem = Runtime.getRuntime().totalMemory();
            long freeMem = Runtime.getRuntime().freeMemory();
            if (Math.abs(lastReportedFree - freeMem) > 256 * 1024 || Math.abs(lastReportedTotal - totMem) > 256 * 1024)
            {
                Utils.printDebug("getJavaMem.total=" + totMem / 1024 + "kB;.free=" + freeMem / 1024 + "kB");
                lastReportedFree = freeMem;
                lastReportedTotal = totMem;
            }
        } catch (Throwable th) {
            Utils.printException(th);
        }
        return totMem;
    }

    /**
     * Does nothing before single exists; otherwise passes the bytes to
     * GoogleGameServices.saveSnapshot on the UI thread.
     */
    public static void saveToRemote(final byte[] savedGameData)
    {
        try {
            if (single == null)
                return;
            Utils.printDebugWithTag("[GAPI]", "saveToRemote()...");
            single.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        GoogleGameServices.saveSnapshot(savedGameData);
                    } catch (Throwable th) {
                        Utils.printExceptionWithTag("[GAPI]", th);
                    }
                }
            });
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    public static void tryLoadingSnapshot()
    {
        try {
            Utils.printDebugWithTag("[GAPI]", "tryLoadingSnapshot()...");
            // Does nothing before single exists; otherwise posts the snapshot load to the UI
            // thread.
            if (single != null) single.runOnUiThread(new Runnable() {
                public void run() {
                    GoogleGameServices.tryLoadFromSnapshot();
                }
            });
        } catch (Throwable th) {
            Utils.printExceptionWithTag("[GAPI]", th);
        }
    }

    public static void loadConfigURL(final String url)
    {
        try {
            // AsyncTask.execute is started from the UI thread. The download then runs in the
            // background, and DownloadConfigURL passes the text to native code only when it
            // succeeds.
            single.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        new DownloadConfigURL().execute(url);
                    } catch (Throwable th) {
                        Utils.printException(th);
                    }
                }
            });
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    public static void openURL(String url)
    {
        try {
            if (single != null) {
                // The URL travels in an OpenURLRunnable field and is opened with an ACTION_VIEW
                // intent on the UI thread.
                OpenURLRunnable runOpen = new OpenURLRunnable();
                runOpen.url = url;
                single.runOnUiThread(runOpen);
            }
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    public static void showRatingDialog()
    {
        try {
            // Passes the work to showRatingDialog_MainThread, which builds an AlertDialog and so
            // runs on the UI thread.
            single.runOnUiThread(new Runnable() {public void run() {
                try
                {
                    single.showRatingDialog_MainThread();
                }
                catch(Throwable th)
                {
                    Utils.printException(th);
                }
            }});
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    public void showRatingDialog_MainThread()
    {
        try {
            // One listener serves both buttons and checks which was pressed: Yes opens this app's
            // store page, and No only closes the dialog.
            DialogInterface.OnClickListener dioListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == Dialog.BUTTON_POSITIVE) {
                        try {
                            // The package of GameActivity names the app in the store link;
                            // getPackage can return null, in which case nothing opens.
                            Package thisPackage = GameActivity.class.getPackage();
                            if (thisPackage != null) {
                                GameAds.skipNextOpenAd = 1;
                                openURL("https://play.google.com/store/apps/details?id=" + thisPackage.getName());
                            }
                        } catch (Throwable e) {
                            Utils.printException(e);
                        }
                    }
                }
            };
            new AlertDialog.Builder(this).setMessage(R.string.rating_question)
                    .setPositiveButton(R.string.dia_yes, dioListener)
                    .setNegativeButton(R.string.dia_no, dioListener)
                    .show();
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    public static void share(String subject, String text, String url)
    {
        try {
            if (single != null) {
                // Fields are filled before the post; the text sent is text, a space, then url.
                ShareRunnable runShare = new ShareRunnable();
                runShare.text = text;
                runShare.url = url;
                runShare.caption = subject;

                single.runOnUiThread(runShare);
            }
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    /**
     * Triggers a back press on the UI thread through onBackPressed, so GameAds gets the first
     * chance to handle it.
     */
    public static void invokeBack()
    {
        try {
            if (single != null) {
                if (single.onBackRunnable == null) {
                    single.onBackRunnable = new OnBackRunnable();
                }
                single.runOnUiThread(single.onBackRunnable);
            }
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    public static void submitScore(final long score, final String board)
    {
        try {
            if (single == null)
                return;
            // Caches the score per board before posting the submission, and a later call for the
            // same board replaces the cached value. showAchievements later resubmits one cached
            // entry and removes it.
            single.submittedScores.put(board, score);
            single.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        GoogleGameServices.submitScore(board, score);
                    } catch (Throwable th) {
                        Utils.printExceptionWithTag("[GAPI]", th);
                    }
                }
            });
        } catch (Throwable th) {
            Utils.printExceptionWithTag("[GAPI]", th);
        }
    }

    /**
     * Board ID to the most recent score submitted for it, sorted by ID; submitScore fills it and
     * submitCachedScore drains one entry at a time.
     */
    private final TreeMap<String, Long> submittedScores = new TreeMap<String, Long>();
    /**
     * Removes the board's entry before posting the resubmission, so each cached score is resent at
     * most once through here; boards not in the map are ignored.
     */
    private void submitCachedScore(final String board)
    {
        try
        {
            if(!submittedScores.containsKey(board))
                return;
            final Long score = submittedScores.get(board);
            if(score == null)//never happens normally
                return;
            Utils.printDebugWithTag("[GAPI]", "Performing delayed score submission: "+score + "->"+board);
            submittedScores.remove(board);
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        GoogleGameServices.submitScore(board, score);
                    } catch (Throwable th) {
                        Utils.printExceptionWithTag("[GAPI]", th);
                    }
                }
            });
        }
        catch(Throwable th)
        {
            Utils.printExceptionWithTag(TAG,th);
        }
    }

    public static void onToggleSound(final int soundIsOne)
    {
        try {
            Utils.printDebug("onToggleSound()...");
            // A nonzero argument makes the runnable call GameAds.setAppMuted(true), and zero calls
            // it with false.
            OnAppMuted_MainThread run = new OnAppMuted_MainThread();
            run.soundIsOne = soundIsOne;
            single.runOnUiThread(run);
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    public static void cheat_consume_remove_ads() {
        try {
            if (single == null) {
                Utils.printError("cheat_consume_remove_ads(): GameActivity.single == null");
                return;
            }
            single.runOnUiThread(new Runnable() {public void run() {
                // Consumes the remove_ads purchase through InAppMaster; the dialog appears only
                // when InAppMaster runs the callback passed here.
                InAppMaster.consume("remove_ads", new Runnable() {public void run() {
                    Utils.alertDialog("CHEAT", "Consume remove_ads success!");
                }});
            }});
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        try {
            int keyCode = event.getKeyCode();
            // System and media keys keep their default handling
            if (keyCode == KeyEvent.KEYCODE_POWER || keyCode == KeyEvent.KEYCODE_HOME
                    || keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                    || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK
                    || keyCode == KeyEvent.KEYCODE_MEDIA_CLOSE || keyCode == KeyEvent.KEYCODE_MEDIA_EJECT
                    || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                    || keyCode == KeyEvent.KEYCODE_MEDIA_RECORD || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                    || keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD || keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD
                    || keyCode == KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD || keyCode == KeyEvent.KEYCODE_MEDIA_STEP_FORWARD
                    || keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_TOP_MENU) {
                return super.dispatchKeyEvent(event);
            }
            // All other keys, Back included, go to mView as key-down or key-up, and other actions
            // are dropped. True is returned for them even after a caught exception, for example
            // while mView is still null, so the default handling, including onBackPressed, does
            // not run for these keys.
            final int keyAct = event.getAction();
            if (keyAct == KeyEvent.ACTION_DOWN)
                mView.doKeyDown(keyCode, event);
            if (keyAct == KeyEvent.ACTION_UP)
                mView.doKeyUp(keyCode, event);
        } catch (Throwable th) {
            Utils.printException(th);
        }
        return true;
    }

    /**
     * Work meant for native code goes through mView.queueEvent. Before init() creates mView, the
     * call throws, the error is logged and the runnable is dropped.
     */
    public void runInRenderThread(Runnable runnable) {
        try {
            mView.queueEvent(runnable);
            } catch (Throwable th) {
                Utils.printException(th);
            }
    }

    /**
     * Holds no state, so invokeBack can reuse a single instance.
     */
    private static class OnBackRunnable implements Runnable {
        public void run() {
            try {
                single.onBackPressed();
            } catch (Throwable th) {
                Utils.printException(th);
            }
        }
    }

    private class ScreenLayoutSize {
        private int mScreenLayoutSize = -1;
    }

    private final static class OpenURLRunnable implements Runnable {
        public String url;

        /**
         * Parses the stored url and starts an ACTION_VIEW activity for it from single.
         */
        public void run() {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(url));
                single.startActivity(intent);
            } catch (Throwable th) {
                Utils.printException(th);
            }
        }
    }

    private final static class ShareRunnable implements Runnable {
        public String caption;
        public String text;
        public String url;

        public void run() {
            try {
                // Builds a plain-text ACTION_SEND intent with the subject and the combined text,
                // and shows it through a chooser titled "Share Game".
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                intent.putExtra(Intent.EXTRA_SUBJECT, caption);
                intent.putExtra(Intent.EXTRA_TEXT, text + " " + url);
                single.startActivity(Intent.createChooser(intent, "Share Game"));
            } catch (Throwable th) {
                Utils.printException(th);
            }
        }
    }

    public static void setAutoOrientationEnabled(boolean enabled) {
        try {
            if (single == null) {
                return;
            }
            // Both runnables are prebuilt fields, so a call only picks one and posts it.
            single.runOnUiThread(enabled ? single.enableAutoOrientationRunnable : single.disableAutoOrientationRunnable);
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    /**
     * Lets the sensor choose any orientation again.
     */
    private final Runnable enableAutoOrientationRunnable = new Runnable() {
        public void run() {
            try {
                if (single != null) {
                    single.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            } catch (Throwable th) {
                Utils.printException(th);
            }
        }
    };
    /**
     * Buffer reused for the display size that disableAutoOrientationRunnable reads.
     */
    private final DisplayMetrics windowDisplayMetrics = new DisplayMetrics();
    /** Locks the orientation to the one currently shown **/
    private final Runnable disableAutoOrientationRunnable = new Runnable() {
        public void run() {
            try {
                if (single != null) {
                    single.getWindowManager().getDefaultDisplay().getMetrics(windowDisplayMetrics);
                    // Width equal to height counts as landscape. For example, 1920x1080 locks to
                    // sensor landscape, which allows either landscape side, and 1080x1920 locks to
                    // portrait.
                    if (windowDisplayMetrics.widthPixels >= windowDisplayMetrics.heightPixels) {
                        single.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else {
                        single.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            } catch (Throwable th) {
                Utils.printException(th);
            }
        }
    };

    @Override
    public void notifyJNIOfConnecting() {
        try {
            // Skipped while mView is null, so connection events that arrive before init() do not
            // reach native code.
            if (mView != null) {
                mView.queueEvent(JNILib::onConnectingStarted);
            }
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    @Override
    public void notifyJNIOfConnEnded() {
        try {
            if (mView != null) {
                mView.queueEvent(JNILib::onConnectingEnded);
            }
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    /**
     * Prebuilt runnables posted by the dimming helpers: dimmingOn clears FLAG_KEEP_SCREEN_ON so
     * the screen may dim, and dimmingOff sets it.
     */
    private final Runnable dimmingOn = new Runnable() {
        public void run() {
            enableDimming_MainThread();
        }
    };
    private final Runnable dimmingOff = new Runnable() {
        public void run() {
            disableDimming_MainThread();
        }
    };

    private void enableDimming_MainThread() {
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    private void disableDimming_MainThread() {
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    /**
     * isActualDimmingOn tracks the state last posted to the window, where true means
     * keep-screen-on is cleared. isDimmingEnabled is what the game asked for; while it is false,
     * tick can still allow dimming after a minute without input.
     */
    private boolean isActualDimmingOn = true;
    private boolean isDimmingEnabled = true;
    /**
     * Time of the last input while dimming is disabled; tick compares it against a limit of 60,000
     * ms.
     */
    private long lastInputMillis = 0;

    /**
     * Posts dimmingOn only when the window is currently kept on, so repeated calls post nothing.
     */
    public static void enableDimming() {
        try {
            single.isDimmingEnabled = true;
            if (!single.isActualDimmingOn) {
                single.isActualDimmingOn = true;
                single.runOnUiThread(single.dimmingOn);
            }
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    /**
     * Posts dimmingOff on every call and restarts the idle clock, so the screen stays on until
     * tick sees 60,000 ms without input.
     */
    public static void disableDimming() {
        try {
            single.isDimmingEnabled = false;
            single.isActualDimmingOn = false;
            single.runOnUiThread(single.dimmingOff);
            single.lastInputMillis = System.currentTimeMillis();
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    /**
     * Acts only while the game has dimming disabled: it restarts the idle clock and, if tick had
     * allowed dimming again, keeps the screen on once more. Example: disableDimming at 0 ms, tick
     * at 60,001 ms posts dimmingOn, and input at 70,000 ms posts dimmingOff.
     */
    public static void someInput() {
        try {
            if (single == null) {
                return;
            }
            if (!single.isDimmingEnabled) {
                single.lastInputMillis = System.currentTimeMillis();
                if (single.isActualDimmingOn) {
                    single.runOnUiThread(single.dimmingOff);
                    single.isActualDimmingOn = false;
                }
            }
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    public void tick_MainThread_330() {
        try {
            // Forwards to InAppMaster.tickEach330Millis; whoever calls this method sets the pace.
            InAppMaster.tickEach330Millis();
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    public void tick_MainThread_1000() {
        try {
            GoogleGameServices.tickEachSecond();
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    /**
     * Keeps tick from logging the same failure on every call; only the first exception is printed.
     */
    private boolean mPrintedTickException = false;
    /** Lets the screen dim again after a minute without input **/
    public void tick() {
        try {
            // Once more than 60,000 ms have passed since lastInputMillis with dimming disabled,
            // dimming is allowed again; the flag updates at once, while the window change is
            // posted.
            if (!isDimmingEnabled && System.currentTimeMillis() - lastInputMillis > 60000) {
                if (!isActualDimmingOn) {
                    runOnUiThread(dimmingOn);
                    isActualDimmingOn = true;
                }

            }
        } catch (Throwable th) {
            if (!mPrintedTickException) {
                mPrintedTickException = true;
                Utils.printException(th);
            }
        }
    }

    private static final class OnAppMuted_MainThread implements Runnable{public int soundIsOne = 0;public void run(){try {GameAds.setAppMuted(soundIsOne != 0);} catch(Throwable th){Utils.printException(th);}}}

    /**
     * Creates the preferences on first use, so callers may use this before onStart has run.
     */
    public SharedPreferences getSharedPreferences()
    {
        ensureSharedPreferences();
        return mSharedPreferences;
    }

    /**
     * Parses the HTML, then moves end back over trailing whitespace: "Hi\n\n" has length 4, end
     * stops at 2 and the result is "Hi". If parsing throws, the raw HTML string is returned
     * unparsed.
     */
    private static CharSequence fromHTMLWithTrim(String htmlFormatted)
    {
        CharSequence readyText = null;
        int end = 0;
        try
        {
            readyText = Html.fromHtml(htmlFormatted);
            end = readyText.length();
            while (end>0 && Character.isWhitespace(readyText.charAt(end - 1)))
                end--;
            readyText = readyText.subSequence(0, end);
        }
        catch(Throwable th)
        {
            Utils.printException(th);
            readyText = htmlFormatted;
        } 
        return readyText;
    }

    public static void show_log()
    {
        try {
            // Creates the LogView on first use and adds it to the screen on the UI thread.
            single.runOnUiThread(GameActivity::addLogView);
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    public static void deactivate_log() {
        try {
            // Makes an existing log view let touches pass through; does nothing if show_log never
            // created one.
            single.runOnUiThread(GameActivity::makeLogClickThrough);
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    private static void addLogView()
    {
        try {
            if (single.mLogView == null) {
                single.mLogView = new LogView(single);
            }
            single.mLogView.add_self();
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    private static void makeLogClickThrough()
    {
        try {
            if (single.mLogView != null) {
                single.mLogView.make_click_through();
            }
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    public static void share_log(String privacyPolicy)
    {
        try {
            // Writes the native log text to log.txt in the app's files directory, replacing any
            // earlier copy, on the caller's thread; only the sharing step is posted to the UI
            // thread.
            final File logFile = new File(single.getFilesDir(), "log.txt");
            try (FileWriter writer = new FileWriter(logFile)) {
                writer.write(JNILib.get_log_view_text());
            }
            single.runOnUiThread(() -> shareLogFile(logFile.getAbsolutePath(), single));
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    private static void shareLogFile(String logFilePath, GameActivity activity)
    {
        try {
            // Exposes the file through the app's FileProvider authority and grants the receiving
            // app read access to the URI; nothing is sent if the file does not exist.
            File logFile = new File(logFilePath);
            if (logFile.exists()) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                Uri logUri = FileProvider.getUriForFile(single, "com.dalletor.hexblockspuzzle.provider", logFile);
                sendIntent.putExtra(Intent.EXTRA_STREAM, logUri);
                sendIntent.setType("plain/*");
                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(sendIntent);
            }
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    public static void showPrivacy()
    {
        try {
            if (single == null) {
                return;
            }
            // The dialog is sized to mView.initWidth and initHeight, so it depends on init()
            // having created mView.
            single.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        View layout = single.getLayoutInflater().inflate(R.layout.privacy_layout,
                                new LinearLayout(single));
                        TextView tv = layout.findViewById(R.id.privacy_text_view);
                        // The header holds a fixed title, versionName and versionCode in
                        // parentheses, followed by the privacy_policy string resource; before
                        // init() the version parts read null and 0.
                        tv.setText(fromHTMLWithTrim("<h6>Hex Blocks Puzzle, " + mVersionString + "(" + mVersionCode + ")</h6>" + single.getString(R.string.privacy_policy)));
                        // LinkMovementMethod makes the links in the policy text clickable.
                        tv.setMovementMethod(new LinkMovementMethod());

                        final ImmersiveDialog dialog = new ImmersiveDialog(single,
                                single.mView.initWidth, single.mView.initHeight);
                        layout.findViewById(R.id.privacy_back_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Utils.printDebug("showPrivacy().dismiss()...");
                                    dialog.dismiss();
                                } catch (Throwable th) {
                                    Utils.printException(th);
                                }
                            }
                        });
                        dialog.setContentView(layout);
                        dialog.showImmersive();
                    } catch (Throwable th) {
                        Utils.printException(th);
                    }
                }
            });
        } catch (Throwable th) {
            Utils.printException(th);
        }
    }

    /** Dialog that keeps the activity's system UI visibility (immersive mode) while shown **/
    private static class ImmersiveDialog extends Dialog implements Application.ActivityLifecycleCallbacks {
        /**
         * System UI flags copied from the activity's decor view when the dialog is built; they are
         * applied again on show and on each resume of the activity.
         */
        private int mSysUIVisibilityOverride;
        private int mDesiredWidth;
        private int mDesiredHeight;

        public ImmersiveDialog (Context context, int width, int height) {
            super(context);
            try {
                // The registration lasts until the dialog is dismissed, when the dismiss listener
                // below removes it.
                single.getApplication().registerActivityLifecycleCallbacks(this);
                mDesiredWidth = width;
                mDesiredHeight = height;
                mSysUIVisibilityOverride = single.getWindow().getDecorView().getSystemUiVisibility();
                Window window = getWindow();

                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.requestFeature(Window.FEATURE_NO_TITLE);
                // Not focusable until shown, so the system bars do not reappear
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                window.getDecorView().setSystemUiVisibility(mSysUIVisibilityOverride);

                setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        try {
                            single.getApplication().unregisterActivityLifecycleCallbacks(ImmersiveDialog.this);
                        } catch (Throwable th) {
                            Utils.printException(th);
                        }
                    }
                });

            } catch (Throwable th) {
                Utils.printException(th);
            }
        }

        /**
         * makeImmersive runs only after show(), so the dialog stays non-focusable while it first
         * appears and gets its size and flags afterwards.
         */
        public void showImmersive() {
            try {
                show();
                makeImmersive();
            } catch (Throwable th) {
                Utils.printException(th);
            }
        }

        /**
         * Applies the stored size and UI flags, then clears FLAG_NOT_FOCUSABLE so the dialog can
         * take key input.
         */
        public void makeImmersive() {
            try {
                Window window = getWindow();
                window.setLayout(mDesiredWidth, mDesiredHeight);
                window.getDecorView().setSystemUiVisibility(mSysUIVisibilityOverride);
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            } catch (Throwable th) {
                Utils.printException(th);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        @Override
        public void onActivityDestroyed(Activity activity) { }
        @Override
        public void onActivityPaused(Activity activity) { }
        @Override
        public void onActivityResumed(Activity activity) {
            try {
                if (activity == single) {
                    if (isShowing()) {
                        makeImmersive();
                    }
                }
            } catch (Throwable th) {
                Utils.printException(th);
            }
        }
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        @Override
        public void onActivityStarted(Activity activity) { }
        @Override
        public void onActivityStopped(Activity activity) { }
    }

    public static void showPrivacySettings()
    {
        try {
            // Opens the ads privacy options form through GameAds on the UI thread, logging
            // failures under the ads tag.
            single.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        GameAds.show_privacy_options_form();
                    } catch (Throwable th) {
                        Utils.printExceptionWithTag("[==ADS==]", th);
                    }
                }
            });
        } catch (Throwable th) {
            Utils.printException(th);
        }
	}

    /** Reads the text at the given URL into mStringText; returns 1 on success, 0 on failure **/
    private static abstract class DownloadTextURL extends AsyncTask<String, String, Integer> {
        /**
         * Written by doInBackground; subclasses read it in onPostExecute, which AsyncTask runs on
         * the UI thread after the background work ends.
         */
        protected String mStringText;
        @Override
        protected Integer doInBackground(String... params) {
            try {
                // Tags this thread's network traffic for TrafficStats accounting; if tagging
                // fails, the error is logged and the download still goes ahead.
                TrafficStats.setThreadStatsTag(0x0C);
            } catch (Throwable th) {
                Utils.printException(th);
            }
            // Only params[0] is read, and try-with-resources closes the stream. Each line gets
            // "\n" appended, so a body of "a\r\nb" comes back as "a\nb\n".
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(params[0]).openStream()))) {
                StringBuilder stringBuilder = new StringBuilder();
                String line = "";
                while ((line = reader.readLine()) !=null){
                    stringBuilder.append(line+"\n");
                }
                mStringText = stringBuilder.toString();
                Utils.printDebug("Successfully read from " + params[0]);
                return 1;
            } catch(Throwable th) {
                Utils.printException(th);
                return 0;
            }
        }
    }

    private static class DownloadConfigURL extends DownloadTextURL {
        @Override
        protected void onPostExecute(Integer result) {
            try{
                // Only on success, and only while the activity and its view exist, is the text
                // passed to JNILib.onTextURLComplete through runInRenderThread; a failed download
                // sends nothing to native code.
                if (result > 0
                        && GameActivity.single != null && GameActivity.single.mView != null) {
                    GameActivity.single.runInRenderThread(new Runnable() {
                                public void run() {
                                      try {
                                        JNILib.onTextURLComplete(mStringText);
                                          } catch (Throwable th) {
                                            Utils.printException(th);
                                        }
                                }
                            });
                }
            } catch(Throwable th) {Utils.printException(th);}

        }
    }
}
