/*
 * Wraps Google Play Games Services in static state shared by the whole app, covering sign-in,
 * leaderboards, achievements and a saved-game snapshot named "Progress". init must run first: it
 * sets isActive, which every public entry point checks, and it starts a silent sign-in if an
 * earlier launch connected. Interactive and silent sign-in both end in onConnected, which creates
 * the clients, sends queued scores, sends one postponed achievement and runs any leaderboard or
 * achievements screen requested while offline. Achievements are first stored in shared preferences
 * as state 1 and become state 2 after the server confirms them; tickEachSecond collects the Task
 * results, and each confirmation starts the next postponed achievement.
 */
package com.dalletor.common;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.dalletor.hexblockspuzzle.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for Google Play Games Services - consists all the GPGS-related logic.
 */
public abstract class GoogleGameServices {

    /**
     * Set to true by init. Until then every public method returns at once, and isSignedIn and
     * getGoogleSignInClient return false or null.
     */
    public static boolean isActive = false;
    
    private static GameServicesActivity mActivity = null;
    private static SharedPreferences mSharedPreferences = null;
    
    /**
     * Set to true in init whether or not a sign-in is actually started.
     */
    public static boolean madeLoginAttempt=false;
    private static GoogleSignInClient mGoogleSignInClient = null;
    private static GoogleSignInAccount mGoogleSignInAccount=null;
    private static LeaderboardsClient mLeaderboardsClient = null;
    private static AchievementsClient mAchievementsClient = null;

    /**
     * Set by onConnected. Cleared by onDisconnected and by
     * checkSubmissionExceptionForCanceledResolution. showLeaderboard and showAchievements use it
     * to choose between signing in and opening the UI.
     */
    private static boolean mConnected=false;
    /**
     * Holds the action onConnected runs after connecting: 0 runs nothing, 1 opens
     * mOnConnectLeaderboardId and 2 opens achievements. signIn sets it and signInSilently resets
     * it to 0.
     */
    private static int mOnConnectActionCode=0;
    private static String mOnConnectLeaderboardId=null;
    /**
     * Copy of the "PlayerLoggedToGooglePlayServicesBefore" preference. Non-zero means init
     * attempts a silent sign-in, and onConnected writes the preference only while it is 0.
     */
    private static int mHasLoggedInBefore=0;
    
    /**
     * Guards mScoresToSubmitWhenConnected, which is changed from submitScore, onConnected and the
     * submission success listeners.
     */
    private static final Object mScoreSubmitSynchro=new Object();

    /**
     * Taken from the activity in init. It must be known before the sign-in client is built because
     * it decides whether the saved-games scope is requested.
     */
    private static boolean mShouldLoadFromSnapshot=false;
    /**
     * Set by tryLoadFromSnapshot when it cannot load yet; onConnected then loads and clears it.
     */
    private static boolean mLoadFromSnapshotPending=false;
    /**
     * Makes tryLoadFromSnapshot act once per process, including when the load is only deferred.
     */
    private static boolean mDidLoadFromSnapshot=false;
    private static SnapshotsClient mSnapshotClient=null;
    /**
     * Bytes last read from the "Progress" snapshot, which are also passed to the activity.
     */
    private static volatile byte[] mSnapshotData=null;
    /**
     * True while a silent sign-in request is in flight, so overlapping requests are refused.
     */
    private static boolean mIsInSilentSignin=false;
    /**
     * Once true, no silent sign-in happens again in this process. Interactive signIn does not
     * check it.
     */
    private static boolean mNoMoreSilentSignIn=false;

    /**
     * Counts resolveSnapshotTask calls since loadFromSnapshot reset it; calls past 12 stop without
     * attaching listeners.
     */
    private static final AtomicInteger mNumSnapshotResolutions = new AtomicInteger(0);
    /**
     * Same cap as mNumSnapshotResolutions, for the write path, and reset by saveSnapshot.
     */
    private static final AtomicInteger mNumWriteSnapshotResolutions = new AtomicInteger();

    /**
     * Request code for the sign-in activity; the Intent returned with it is what
     * onSignInActivityResult reads.
     */
    public static final int RC_SIGN_IN = 9001;
    /**
     * Request code for the leaderboard and achievements screens, whose results are not read here.
     */
    private static final int RC_UNUSED = 5001;

    /**
     * Built lazily by getSilentSignInCompleteListener and reused for every silent sign-in.
     */
    private static OnCompleteListener<GoogleSignInAccount> mOnSilentSignInCompleteListener=null;

    /**
     * Tracks one achievement submission. The Task listeners write resultCode, possibly on another
     * thread (hence volatile), and tickEachSecond reads and removes the entry.
     */
    private static class AchievementCallbackData{
        String id;
        volatile long resultCode=0; //0=pending, 1=success, 2=failure
        int numSteps=0;
    }

    /**
     * Submissions awaiting a result, added by unlockAchievement and drained by tickEachSecond.
     */
    private static final ArrayList<AchievementCallbackData> mCallbackAboutTheseAchievements = new ArrayList<>();
    /**
     * Latest score per leaderboard not yet confirmed. A second put for the same id replaces the
     * first, so submitting 100 and then 50 offline to "a" leaves only 50 to send.
     */
    private static final TreeMap<String, Long> mScoresToSubmitWhenConnected = new TreeMap<>();


    /**
     * Runs after both interactive and silent sign-in succeed, so each deferred piece of work is
     * started from here in a fixed order.
     */
    private static void onConnected(GoogleSignInAccount googleSignInAccount) {
        try {

            Utils.printDebugWithTag("[GAPI]", "onConnected()");

            // Lets Games popups attach to the activity's content view. It has its own catch so a
            // failure here does not stop the connection setup.
            try {
                Games.getGamesClient(mActivity, googleSignInAccount).setViewForPopups(mActivity.getWindow().getDecorView().findViewById(android.R.id.content));
            }catch (Throwable t){
                Utils.printExceptionWithTag("[GAPI]", t);
            }

            mIsInSilentSignin=false;
            mActivity.onGameServicesConnected();
            mActivity.notifyJNIOfConnEnded();

            mGoogleSignInAccount = googleSignInAccount;
            mAchievementsClient = Games.getAchievementsClient(mActivity, mGoogleSignInAccount);
            mLeaderboardsClient = Games.getLeaderboardsClient(mActivity, mGoogleSignInAccount);

            // Clients are assigned before this flag, so anything that checks mConnected or
            // isSignedIn afterwards finds them non-null.
            mConnected=true;

            // The flag is written only on the first successful connection. The commit runs off the
            // calling thread, and the next launch's init reads it to start a silent sign-in.
            if(mHasLoggedInBefore==0){
                mHasLoggedInBefore=1;
                Utils.printDebugWithTag("[GAPI]", "Saving 'PlayerLoggedToGooglePlayServicesBefore' == 1 to shared preferences!");
                Executors.newSingleThreadExecutor().execute(()-> {
                    try {
                        TreeMap<String, Object> objects = new TreeMap<>();
                        objects.put("PlayerLoggedToGooglePlayServicesBefore", 1);
                        Utils.setSharedPreferencesObjects_WorkerThread(mSharedPreferences, objects);
                        Utils.printDebugWithTag("[GAPI]", "Saved 'PlayerLoggedToGooglePlayServicesBefore' to shared preferences!");
                    } catch (Throwable t) {
                        Utils.printExceptionWithTag("[GAPI]", t);
                    }
                });
            }

            // Completes a load that tryLoadFromSnapshot deferred because the player was not signed
            // in.
            if(mLoadFromSnapshotPending) {
                loadFromSnapshot();
                mLoadFromSnapshotPending=false;
            }

            // Each queued score is resent but not removed here. Only submitScore_Connected's
            // success listener removes an entry, so scores whose submission fails stay queued for
            // the next connection.
            synchronized (mScoreSubmitSynchro) {
                for (Iterator<Map.Entry<String, Long>> it = mScoresToSubmitWhenConnected.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, Long> entry = it.next();
                    submitScore_Connected(entry.getKey(), entry.getValue());
                }
            }

            try {
                // Sends just the first state-1 achievement found. The rest follow one by one as
                // each confirmation is stored.
                fireOnePostponedAchievement();
            } catch (Throwable e) {
                Utils.printExceptionWithTag("[GAPI]onConnected.achievementSubmit", e);
            }

            //If player tried to show leaderboards or achievements before sign in - do it now.
            switch (mOnConnectActionCode) {
                case 0: //No post-connection action needed
                    break;

                case 1: {
                    showLeaderboard(mOnConnectLeaderboardId);
                    break;
                }

                case 2: {
                    showAchievements();
                    break;
                }

                default:
                {
                    Utils.printErrorWithTag("[GAPI]", "Unknown post connection action!");
                }
                break;
            }


        }catch (Throwable t){
            Utils.printExceptionWithTag("[GAPI]", t);
        }
    }


    /**
     * Follows a snapshot open or conflict-resolution Task to its data. Each conflict is resolved
     * by taking the server's snapshot and following the new Task recursively, and the
     * mNumSnapshotResolutions cap stops endless conflict rounds.
     */
    private static void resolveSnapshotTask(Task<SnapshotsClient.DataOrConflict<Snapshot>> saveTask)
    {
        try {

            // Recursive calls share this counter, so the cap covers the whole chain started by one
            // loadFromSnapshot.
            int currResolution = mNumSnapshotResolutions.incrementAndGet();
            Utils.printDebugWithTag("[GAPI]", "resolveSnapshotTask(): " + currResolution);
            if(currResolution>12)
                return;

            saveTask
                    .addOnFailureListener(
                            exception -> Utils.printExceptionWithTag("[GAPI]", exception)

                    )
                    .addOnSuccessListener(
                            snapshotDataOrConflict -> {
                                try {

                                    Utils.printDebugWithTag("[GAPI]", "resolveSnapshotTask.OnSuccessListener()");
                                    if (snapshotDataOrConflict.isConflict()) {

                                        Utils.printDebugWithTag("[GAPI]", "snapshotDataOrConflict.isConflict() == true");
                                        SnapshotsClient.SnapshotConflict snapshotConflict = snapshotDataOrConflict.getConflict();
                                        if (snapshotConflict != null) {
                                            Snapshot serverSnapshot = snapshotConflict.getSnapshot();
                                            // Chooses the server version and feeds the resulting
                                            // Task back into this method, which counts as another
                                            // resolution.
                                            resolveSnapshotTask(mSnapshotClient.resolveConflict(snapshotConflict.getConflictId(), serverSnapshot));
                                        } else {
                                            Utils.printDebugWithTag("[GAPI]", "snapshotDataOrConflict.getConflict() == null");
                                        }

                                    } else {
                                        Snapshot snap = snapshotDataOrConflict.getData();
                                        if (snap != null) {

                                            if (snap.isDataValid()) {
                                                String name = snap.getMetadata().getUniqueName();
                                                // Only the "Progress" snapshot is read; its bytes
                                                // are stored and given to the activity.
                                                if (name.equals("Progress")) {
                                                    mSnapshotData = snap.getSnapshotContents().readFully();
                                                    mActivity.onSnapshotDataReceived(mSnapshotData);
                                                } else {
                                                    Utils.printErrorWithTag("[GAPI]", "Unknown snapshot with name '" + name + "'!");
                                                }
                                            } else {
                                                Utils.printDebugWithTag("[GAPI]", "snap.isDataValid() == false");
                                            }
                                            // The load changes nothing, so the snapshot is closed
                                            // without committing.
                                            mSnapshotClient.discardAndClose(snap);
                                        } else {
                                            Utils.printDebugWithTag("[GAPI]", "snapshotDataOrConflict.getData() == null");
                                        }
                                    }
                                } catch (Throwable t) {
                                    Utils.printExceptionWithTag("[GAPI]", t);
                                }
                            }
                    );

        }catch (Throwable t){
            Utils.printExceptionWithTag("[GAPI]", t);
        }
    }

    /**
     * Creates the snapshots client for the current account on first use. onDisconnected clears it,
     * so the next use after reconnecting builds it again.
     */
    private static void ensureSnapshotClient(){
        try {
            if (mSnapshotClient == null) {
                mSnapshotClient = Games.getSnapshotsClient(mActivity, mGoogleSignInAccount);
            }
        } catch (Throwable t) {
            Utils.printExceptionWithTag("[GAPI]", t);
        }
    }


    /**
     * Resets the conflict counter and opens "Progress" without creating it, so a missing snapshot
     * does not create an empty one.
     */
    private static void loadFromSnapshot(){
        try {
            mNumSnapshotResolutions.set(0);
            ensureSnapshotClient();
            resolveSnapshotTask(
                    mSnapshotClient.open(
                            "Progress",
                            false,
                            2)
            );
        } catch (Throwable t) {
            Utils.printExceptionWithTag("[GAPI]", t);
        }
    }


    /**
     * Clears the clients and the connected flag. mGoogleSignInAccount keeps its value, but
     * ensureSnapshotClient only reads it after reconnecting, because onConnected reassigns it.
     */
    private static void onDisconnected() {
        try {
            Utils.printDebugWithTag("[GAPI]", "onDisconnected()");

            mActivity.notifyJNIOfConnEnded();

            mAchievementsClient = null;
            mLeaderboardsClient = null;
            // Cleared so ensureSnapshotClient binds a fresh client to the next account.
            mSnapshotClient=null;

            mConnected = false;
        }catch (Throwable t){
            Utils.printExceptionWithTag("[GAPI]", t);
        }
    }


    /**
     * Must run before every other method. It stores the activity and preferences that the rest of
     * the class uses without null checks.
     */
    public static void init(GameServicesActivity activity, SharedPreferences sharedPreferences) {
        try {

            Utils.printDebugWithTag("[GAPI]", "init()");

            isActive=true;

            madeLoginAttempt=true;
            // Read before any sign-in so that getGoogleSignInClient builds the client with the
            // right scopes.
            mShouldLoadFromSnapshot=activity.shouldLoadFromSnapshot();
            mSharedPreferences=sharedPreferences;
            mActivity=activity;
            // 0 means no earlier connection was recorded, so no silent sign-in is tried and the
            // player must sign in through an explicit action.
            mHasLoggedInBefore=sharedPreferences.getInt("PlayerLoggedToGooglePlayServicesBefore", 0);
            if(mHasLoggedInBefore!=0){
                Utils.printDebugWithTag("[GAPI]", "init(): logged in before, trying to log in silently again");
                GoogleGameServices.signInSilently();
            }

        }catch (Throwable t){
            Utils.printExceptionWithTag("[GAPI]", t);
        }
    }


    /**
     * Builds the client once and caches it. The scopes are fixed by mShouldLoadFromSnapshot at the
     * first call, so later changes to that flag have no effect on it.
     */
    private static GoogleSignInClient getGoogleSignInClient(){
        try {
            if(!isActive)
                return null;

            if (mGoogleSignInClient == null) {
                Utils.printDebugWithTag("[GAPI]", "Creating GoogleSignInClient...");
                GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestScopes(Games.SCOPE_GAMES_LITE);
                // Saved games need the extra snapshots scope on top of the lite games scope.
                if(mShouldLoadFromSnapshot) {
                    Utils.printDebugWithTag("[GAPI]", "Requesting additional scopes for using saved games!");
                    builder.requestScopes(Games.SCOPE_GAMES_SNAPSHOTS);
                }
                mGoogleSignInClient = GoogleSignIn.getClient(mActivity, builder.build());
            }
            return mGoogleSignInClient;
        }catch (Throwable t){
            Utils.printExceptionWithTag("[GAPI]", t);
        }
        return null;
    }

    /**
     * Starts the interactive sign-in screen. The code passed in is kept so onConnected can open
     * the screen the player asked for once the sign-in succeeds.
     */
    private static void signIn(int postConnectActionCode) {
        try {
            if(!isActive)
                return;


            Utils.printDebugWithTag("[GAPI]", "signIn()");
            mActivity.notifyJNIOfConnecting();

            // Stored before the Intent is launched so the value is in place when the result comes
            // back.
            mOnConnectActionCode = postConnectActionCode;

            Intent intentSignin = getGoogleSignInClient().getSignInIntent();
            if(intentSignin!=null)
                mActivity.startActivityForResult(intentSignin, RC_SIGN_IN);
            else
                Utils.printError("[GAPI]getGoogleSignInClient().getSignInIntent() returned null!");
        }catch (Throwable t){
            Utils.printExceptionWithTag("[GAPI]", t);
        }
    }

    private static void notifyActivityOfConnEnded(){
        try{
            if(!isActive)
                return;

            Utils.printDebugWithTag("[GAPI]", "notifyActivityOfConnEnded()");
            mActivity.notifyJNIOfConnEnded();
        }catch (Throwable t){
            Utils.printExceptionWithTag("[GAPI]", t);
        }
    }



    /**
     * Handles the Intent returned for RC_SIGN_IN. getResult throws ApiException when sign-in
     * failed, which sends control to the error branch instead of onConnected.
     */
    public static void onSignInActivityResult(Intent data) {

        try {

            if (!isActive)
                return;

            // An interactive result also ends any silent attempt, so a later signInSilently is not
            // refused.
            mIsInSilentSignin=false;

            Utils.printDebugWithTag("[GAPI]", "onSignInActivityResult()");
            notifyActivityOfConnEnded();
            // The connection-ended notice is sent before the outcome is known, and onConnected
            // sends it again on success.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                onConnected(account);
            } catch (ApiException apiException) {
                String message = "";
                message += mActivity.getStringByStringId("sign_in_failed");
                message += "\n(Error=";
                String msg = apiException.getMessage();

                if (msg == null || msg.isEmpty())
                    message += "Unknown";
                else
                    message += msg;
                message += ")";

                // Failure builds a message such as the localized "sign_in_failed" text followed by
                // "\n(Error=Unknown)" when the exception message is null or empty, and shows it in
                // a dialog with an empty title.
                onDisconnected();
                Utils.printDebugWithTag("[GAPI]", "Error with message: " + message);
                Utils.alertDialog("", message);
            }
        }catch (Throwable t){
            Utils.printExceptionWithTag("[GAPI]", t);
        }
    }


    /**
     * Creates the silent sign-in completion handler once. Success goes to onConnected; failure
     * disconnects only when a connection existed, so a failed first attempt changes no state
     * beyond the flags.
     */
    private static OnCompleteListener<GoogleSignInAccount> getSilentSignInCompleteListener(){
        try{
            if(mOnSilentSignInCompleteListener == null){
                Utils.printDebugWithTag("[GAPI]", "getSilentSignInCompleteListener(): creating listener...");
                mOnSilentSignInCompleteListener = (task)->{
                    try {
                        notifyActivityOfConnEnded();
                        mIsInSilentSignin=false;
                        // A successful Task with a null account is logged, and nothing else
                        // happens.
                        if (task.isSuccessful()) {
                            if(task.getResult() != null) {
                                Utils.printDebugWithTag("[GAPI]", "signInSilently(): success");
                                onConnected(task.getResult());
                            }else{
                                Utils.printErrorWithTag("[GAPI]", "Sign in task is success, but result is null!");
                            }

                        } else {
                            Utils.printDebugWithTag("[GAPI]", "signInSilently(): failure " + task.getException());
                            // Calls onDisconnected only if a connection existed, so a failed first
                            // attempt does not tear down state that was never set up.
                            if (mConnected) {
                                onDisconnected();
                            }
                        }
                    }catch(Throwable e){
                        Utils.printExceptionWithTag("[GAPI]", e);
                    }
                };
            }

        }catch (Throwable t){
            Utils.printExceptionWithTag("[GAPI]", t);
        }
        return mOnSilentSignInCompleteListener;
    }

    /**
     * Requests a sign-in without UI. The guards stop it after a resolution failure, while one
     * request is already running, and when already signed in.
     */
    private static void signInSilently() {

        try {
            if (!isActive)
                return;

            if (mNoMoreSilentSignIn)
                return;

            if (mIsInSilentSignin) {
                Utils.printDebugWithTag("[GAPI]", "signInSilently(): already in silent sign in - refusing");
                return;
            }

            Utils.printDebugWithTag("[GAPI]", "signInSilently()");

            if (!isSignedIn()) {
                mIsInSilentSignin = true;
                // A silent connection must not open the leaderboard or achievements screen, so any
                // pending post-connect action is cleared.
                mOnConnectActionCode=0;
                // The listener is registered against the activity, so Tasks keeps the callback
                // tied to that activity's lifecycle.
                getGoogleSignInClient().silentSignIn()
                        .addOnCompleteListener(mActivity, getSilentSignInCompleteListener());
            }
        }catch (Throwable t){
            Utils.printExceptionWithTag("[GAPI]", t);
        }
    }


    /**
     * True only when this class has seen a connection and GoogleSignIn still holds a cached
     * account. Both conditions are required.
     */
    public static boolean isSignedIn() {
        try {
            if (!isActive)
                return false;

            if(!mConnected)
                return false;

            return GoogleSignIn.getLastSignedInAccount(mActivity) != null;
        }catch (Throwable t){
            Utils.printExceptionWithTag("[GAPI]", t);
        }
        return false;
    }

    /**
     * Called on each activity resume. The guards in signInSilently make repeat calls harmless
     * while signed in or mid-attempt.
     */
    public static void onResume(){
        try {
            if (!isActive)
                return;

            Utils.printDebugWithTag("[GAPI]", "onResume()");
            signInSilently();
        } catch (Throwable t) {
            Utils.printExceptionWithTag("[GAPI]", t);
        }
    }

    /**
     * The string "::all::" selects the list of all leaderboards; any other value is passed on as a
     * single leaderboard id.
     */
    public static void showLeaderboard(String leaderboardId) {

        try {

            if (!isActive)
                return;

            Utils.printDebugWithTag("[GAPI]", "showLeaderboard()");

            // When not connected, the id is saved and signIn(1) is started, so onConnected opens
            // this leaderboard after the player signs in.
            if (!mConnected) {
                Utils.printDebugWithTag("[GAPI]", "showLeaderboard(): not connected! Connecting first...");
                mOnConnectLeaderboardId = leaderboardId;
                GoogleGameServices.signIn(1);
            } else {
                Task<Intent> t;
                if (leaderboardId.equals("::all::"))
                    t = mLeaderboardsClient.getAllLeaderboardsIntent();
                else
                    t = mLeaderboardsClient.getLeaderboardIntent(leaderboardId);

                t.addOnSuccessListener((intent)->{
                    try {
                        Utils.printDebugWithTag("[GAPI]", "showLeaderboard().intent.onSuccess()");
                        mActivity.startActivityForResult(intent, RC_UNUSED);
                    } catch (Throwable t1) {
                        Utils.printExceptionWithTag("[GAPI]", t1);
                    }
                });
                t.addOnFailureListener((e)->{
                    Utils.printDebugWithTag("[GAPI]", "showLeaderboard().intent 'failed'");
                    Utils.printExceptionWithTag("[GAPI]", e);
                });

            }

        }catch (Throwable t){
            Utils.printExceptionWithTag("[GAPI]", t);
        }
    }


    /**
     * Same pattern as showLeaderboard: signIn(2) when not connected, so the achievements screen
     * opens after connecting.
     */
    public static void showAchievements(){

        try {


            if (!isActive)
                return;

            Utils.printDebugWithTag("[GAPI]", "showAchievements()");

            if (!mConnected) {
                GoogleGameServices.signIn(2);
            } else {
                mAchievementsClient.getAchievementsIntent()
                        .addOnSuccessListener((intent)->{
                            try {
                                mActivity.startActivityForResult(intent, RC_UNUSED);
                            } catch (Throwable t1) {
                                Utils.printExceptionWithTag("[GAPI]", t1);
                            }
                        }
                        )
                        .addOnFailureListener((e)-> Utils.printExceptionWithTag("[GAPI]", e));
            }
        } catch (Throwable t) {
            Utils.printExceptionWithTag("[GAPI]", t);
        }
    }



    /**
     * Detects submissions refused because the player must act, such as a canceled or
     * resolution-required status. It matches either the status code or the status message text,
     * and ignores exceptions that are not ApiException.
     */
    private static void checkSubmissionExceptionForCanceledResolution(Throwable exception){
        try {
            if(exception instanceof ApiException){
                ApiException apiException=(ApiException) exception;
                Status status = apiException.getStatus();
                int statusCode = status.getStatusCode();

                Utils.printDebugWithTag("[GAPI]", "Submission exception is ApiException with status =  " + status);
                Utils.printDebugWithTag("[GAPI]", "statusCode = " + statusCode);

                String statusMsg=status.getStatusMessage();
                if(statusMsg==null)
                    statusMsg="";

                if ( (statusCode == CommonStatusCodes.CANCELED) ||
                     (statusCode == CommonStatusCodes.RESOLUTION_REQUIRED) ||
                     statusMsg.contains("CANCELED") ||
                     statusMsg.contains("RESOLUTION_REQUIRED")
                )
                {
                        Utils.printDebugWithTag("[GAPI]", "Achievement/Score submission declined because of resolution requirement. Stopping attempts to submit achievements on connection until later app launch!");
                        // After this, isSignedIn returns false, so new scores are queued and
                        // achievements stay postponed. Silent sign-in is also blocked for the rest
                        // of the process, while an explicit signIn is still allowed.
                        mConnected = false;
                        mNoMoreSilentSignIn = true;
                }
            }
        }catch (Throwable t){
            Utils.printExceptionWithTag("[GAPI]", t);
        }
    }


    /**
     * Sends a score right away and assumes mLeaderboardsClient was set by onConnected. Callers use
     * it only after the connection state says the client exists.
     */
    private static void submitScore_Connected(String leaderboardId, long score) {

        try {

            Task<ScoreSubmissionData> t = mLeaderboardsClient.submitScoreImmediate(leaderboardId, score);
            t.addOnSuccessListener((result)->
                    {
                        try {
                            String message = "";
                            message += "successfully submitted score ";
                            message += result.getScoreResult(0).formattedScore;
                            message += "(" + score + ")";
                            message += " for ";
                            message += result.getPlayerId();
                            message += " to leaderboard ";
                            message += result.getLeaderboardId();
                            // The queued entry is removed only if it still holds this exact score.
                            // If 200 was queued after 100 was sent, the 100 success leaves 200
                            // queued.
                            synchronized (mScoreSubmitSynchro) {
                                if (mScoresToSubmitWhenConnected.containsKey(leaderboardId)) {
                                    long queuedScore = mScoresToSubmitWhenConnected.get(leaderboardId);
                                    if (queuedScore == score) {
                                        mScoresToSubmitWhenConnected.remove(leaderboardId);
                                        Utils.printDebugWithTag("[GAPI]", "Removed score '" + score + "' for " + leaderboardId + "' from scheduled submission.");
                                    }
                                }
                            }
                            Utils.printDebugWithTag("[GAPI]", message);
                        }catch (Throwable t1){
                            Utils.printExceptionWithTag("[GAPI]", t1);
                        }
                    }
            );
            t.addOnFailureListener(
                    e->
                    {
                        try {
                            Utils.printErrorWithTag("[GAPI]", "Failed to submit score with error: " + e.getMessage());
                            checkSubmissionExceptionForCanceledResolution(e);
                        }catch (Throwable t1){
                            Utils.printExceptionWithTag("[GAPI]", t1);
                        }
                    }
            );
        }catch (Throwable t){
            Utils.printExceptionWithTag("[GAPI]", t);
        }
    }

    /**
     * Scores submitted while not signed in are held per leaderboard and sent on the next
     * onConnected; otherwise they go out immediately.
     */
    public static void submitScore(String leaderboardId, long score) {
        try {
            if (!isActive)
                return;

            Utils.printDebugWithTag("[GAPI]", "submitScore(): id = " + leaderboardId + ", score = " + score);

            if (!isSignedIn()) {
                synchronized (mScoreSubmitSynchro) {
                    mScoresToSubmitWhenConnected.put(leaderboardId, score);
                }
            } else {
                submitScore_Connected(leaderboardId, score);
            }
        }catch (Throwable t){
            Utils.printExceptionWithTag("[GAPI]", t);
        }
    }


    /**
     * Only records the outcome; tickEachSecond stores the confirmation and notifies the activity.
     */
    private static void markAsSuccess(AchievementCallbackData data){
        try {
            data.resultCode = 1;
            Utils.printDebugWithTag("[GAPI]", "Marked achievement '" + data.id + "' as successfully submitted!");
        }catch(Throwable t){
            Utils.printExceptionWithTag("[GAPI]", t);
        }
    }

    /**
     * A failure leaves the preference at state 1, so the achievement is retried on a later
     * connection. Resolution errors also stop the connection.
     */
    private static void markAsFailure(AchievementCallbackData data, Exception e){
        try {

            data.resultCode = 2;

            Utils.printExceptionWithTag("[GAPI]", e);
            Utils.printDebugWithTag("[GAPI]", "Marked achievement '" + data.id + "' as submission failure!");

            checkSubmissionExceptionForCanceledResolution(e);

        }catch(Throwable t){
            Utils.printExceptionWithTag("[GAPI]", t);
        }
    }

    /**
     * Records the achievement locally first, then submits it when signed in. A numSteps of 0
     * unlocks it; any other value increments it by that many steps.
     */
    public static void unlockAchievement(String achievementId, int numSteps)
    {
        try {
            if (!isActive)
                return;

            Utils.printDebugWithTag("[GAPI]", "unlockAchievement(): id = " + achievementId + ", steps = " + numSteps);

            // The preference is written only when absent, so a state-2 entry is never set back to
            // 1 and a repeat call does not change the stored steps.
            if(!mSharedPreferences.contains("YouAchieved_"+achievementId)){
                Utils.printDebugWithTag("[GAPI]", "Saving achievement '" + achievementId + "' in shared preferences");
                storeAchievementInSharedPreferences(achievementId, numSteps, 1);
            }

            // Offline calls stop here with state 1 stored, and fireOnePostponedAchievement sends
            // them after connecting.
            if (!isSignedIn()) {
                return;
            }

            AchievementCallbackData data = new AchievementCallbackData();
            data.id = achievementId;
            data.numSteps = numSteps;
            data.resultCode = 0;
            // Added before the request is sent so the listeners always have an entry for
            // tickEachSecond to find.
            mCallbackAboutTheseAchievements.add(data);

            if (numSteps == 0) {
                Task<Void> t = mAchievementsClient.unlockImmediate(achievementId);
                if(t!=null) {
                    t.addOnSuccessListener((result)->{
                        try {
                            markAsSuccess(data);
                        }catch(Throwable tt){
                            Utils.printExceptionWithTag("[GAPI]", tt);
                        }
                    });
                    t.addOnFailureListener((e)->{
                        try {
                            markAsFailure(data, e);
                        }catch(Throwable tt){
                            Utils.printExceptionWithTag("[GAPI]", tt);
                        }
                    });
                }
                else
                    Utils.printErrorWithTag("[GAPI]", "mAchievementsClient.unlockImmediate returned null as PendingResult!");
            } else {
                Task<Boolean> t = mAchievementsClient.incrementImmediate(achievementId, numSteps);
                if(t!=null) {
                    t.addOnSuccessListener((result)->{
                        try {
                            markAsSuccess(data);
                        }catch(Throwable tt){
                            Utils.printExceptionWithTag("[GAPI]", tt);
                        }
                    });
                    t.addOnFailureListener((e)->{
                        try {
                            markAsFailure(data, e);
                        }catch(Throwable tt){
                            Utils.printExceptionWithTag("[GAPI]", tt);
                        }
                    });
                }
                else
                    Utils.printErrorWithTag("[GAPI]", "mAchievementsClient.incrementImmediate returned null as PendingResult!");
            }
        }catch (Throwable t){
            Utils.printExceptionWithTag("[GAPI]", t);
        }
    }

    /**
     * Writes the achievement state and, when steps is 0 or more, its step count. Callers pass -1
     * to leave the stored steps unchanged.
     */
    private static void storeAchievementInSharedPreferences(String achievementId, int steps, int achievementState){
        try {
            // Runs off the UI thread because the write uses a blocking commit. After committing a
            // confirmation it hops back to the UI thread to send the next pending achievement.
            // State 1 means stored locally and awaiting submission; state 2 means the server
            // confirmed it.
            Runnable r=()-> {
                try {
                    TreeMap<String, Integer> intMap = new TreeMap<>();

                    Utils.printDebugWithTag("[GAPI]", "Setting SharedPreferences for achievement: " + achievementId + ",steps=" + steps + ",state=" + achievementState);
                    intMap.put("YouAchieved_" + achievementId, achievementState);
                    if(steps >= 0)
                        intMap.put("YouAchievedSteps_" + achievementId, steps);

                    setSharedPreferencesInts_WorkerThread(intMap);

                    if(achievementState == 2)
                        mActivity.runOnUiThread(()->GoogleGameServices.fireOnePostponedAchievement());
                }catch (Throwable t){
                    Utils.printExceptionWithTag("[GAPI]", t);
                }
            };
            Executors.newSingleThreadExecutor().execute(r);
        }catch (Throwable t){
            Utils.printExceptionWithTag("[GAPI]", t);
        }
    }


    /**
     * Writes the bytes into the snapshot, adds a description and optional cover image, and
     * commits, which also closes the snapshot.
     */
    private static void writeSnapshotData(Snapshot snap, byte[] data){
        try {
            snap.getSnapshotContents().writeBytes(data);

            SnapshotMetadataChange.Builder builderSnapshotMetaChanges = new SnapshotMetadataChange.Builder();
            builderSnapshotMetaChanges.setDescription("Keep on solving :)");

            // The cover drawable is decoded at the default density without scaling, so its pixel
            // size matches the resource file.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable=false;
            options.inJustDecodeBounds=false;
            options.inSampleSize=1;
            options.inDither=false;
            options.inDensity=DisplayMetrics.DENSITY_DEFAULT;
            options.inTargetDensity=DisplayMetrics.DENSITY_DEFAULT;
            options.inScreenDensity=DisplayMetrics.DENSITY_DEFAULT;
            options.inScaled=false;
            options.inPurgeable=true;
            options.inInputShareable=true;
            options.inPreferQualityOverSpeed=false;
            Bitmap image = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.snapshot,	options);
            // If decoding yields no bitmap, the commit still goes ahead without a cover image.
            if(image != null)
                builderSnapshotMetaChanges.setCoverImage(image);

            SnapshotMetadataChange metadataChange = builderSnapshotMetaChanges.build();
            mSnapshotClient.commitAndClose(snap, metadataChange);

        }catch (Throwable t){
            Utils.printExceptionWithTag("[GAPI]", t);
        }
    }


    /**
     * Mirrors resolveSnapshotTask for writing. The same data is carried through each conflict
     * round so the resolved snapshot receives it, and only a valid "Progress" snapshot is written.
     */
    private static void resolveWriteSnapshotTask(Task<SnapshotsClient.DataOrConflict<Snapshot>> saveTask, byte[] data){
        try{

            int currResolution = mNumWriteSnapshotResolutions.incrementAndGet();
            Utils.printDebugWithTag("[GAPI]", "resolveWriteSnapshotTask(): " + currResolution);

            if(currResolution>12)
                return;

            saveTask
                    .addOnFailureListener(
                            exception -> Utils.printExceptionWithTag("[GAPI]", exception)
                    )
                    .addOnSuccessListener(
                            snapshotDataOrConflict->{

                                try {
                                    if (snapshotDataOrConflict.isConflict()) {

                                        SnapshotsClient.SnapshotConflict snapshotConflict = snapshotDataOrConflict.getConflict();
                                        if (snapshotConflict != null) {
                                            Snapshot serverSnapshot = snapshotConflict.getSnapshot();
                                            // Takes the server version and retries with the same
                                            // bytes, adding to mNumWriteSnapshotResolutions.
                                            resolveWriteSnapshotTask(mSnapshotClient.resolveConflict(snapshotConflict.getConflictId(), serverSnapshot), data);
                                        }
                                    } else {

                                        Snapshot snap = snapshotDataOrConflict.getData();
                                        if (snap != null) {

                                            if (snap.isDataValid()) {
                                                String name = snap.getMetadata().getUniqueName();
                                                if (name.equals("Progress")) {
                                                    writeSnapshotData(snap, data);
                                                } else {
                                                    Utils.printErrorWithTag("[GAPI]", "Unknown snapshot with name '" + name + "'!");
                                                }
                                            }
                                        }
                                    }
                                }catch (Throwable t){
                                    Utils.printExceptionWithTag("[GAPI]", t);
                                }
                            }
                    );

        }catch(Throwable t){
            Utils.printExceptionWithTag("[GAPI]", t);
        }
    }

    /**
     * When not signed in, the data is dropped and not queued. Opening with creation enabled lets
     * the first save create "Progress".
     */
    public static void saveSnapshot(byte[] data) {
        try {

            if (!isActive)
                return;

            if (!isSignedIn()) {
                return;
            }
            Utils.printDebugWithTag("[GAPI]", "saveSnapshot(): " + data.length + " bytes");
            ensureSnapshotClient();
            // Reset before opening so every save gets a fresh budget of 12 conflict rounds.
            mNumWriteSnapshotResolutions.set(0);
            resolveWriteSnapshotTask(mSnapshotClient.open("Progress", true, 2), data);

        }catch (Throwable t){
            Utils.printExceptionWithTag("[GAPI]", t);
        }
    }


    /**
     * Sends at most one state-1 achievement per call, the first the preference map's iteration
     * reaches. The next one is started when storeAchievementInSharedPreferences stores a state-2
     * confirmation.
     */
    private static void fireOnePostponedAchievement() {
        try {
            if (!isActive)
                return;
            Map<String, ?> allEntries = mSharedPreferences.getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                // Step keys such as "YouAchievedSteps_x" do not match, because the character after
                // "YouAchieved" is 'S', not '_'.
                if(entry.getKey().startsWith("YouAchieved_")) {
                    int state = (int) entry.getValue();
                    if (state == 1)
                    {
                        // "YouAchieved_" is 12 characters long, so "YouAchieved_abc" gives the id
                        // "abc".
                        String achievementId=entry.getKey().substring(12/*strlen YouAchieved_*/);
                        int steps=mSharedPreferences.getInt("YouAchievedSteps_"+achievementId, 0);
                        Utils.printDebugWithTag("[GAPI]", "onConnected: sending postponed achievement " + achievementId + " with steps=" + steps);
                        // The state-1 key already exists, so unlockAchievement does not write it
                        // again; it only submits when signed in.
                        unlockAchievement(achievementId, steps);
                        return;
                    }
                }
            }
        }catch (Throwable t){
            Utils.printExceptionWithTag("[GAPI]", t);
        }
    }

    /**
     * Meant to be called periodically. It moves finished submissions out of
     * mCallbackAboutTheseAchievements on the calling thread and leaves pending ones in place.
     */
    public static void tickEachSecond() {
        try {

            if(!isActive)
                return;

            // The index only advances when nothing is removed. After remove(i), the next element
            // moves into slot i and is checked next.
            for(int i=0; i<mCallbackAboutTheseAchievements.size();) {
                AchievementCallbackData data = mCallbackAboutTheseAchievements.get(i);

                if(data.resultCode!=0L) {
                    if (data.resultCode==1L) {
                        Utils.printDebugWithTag("[GAPI]", "Registering achievement '" + data.id + "' as achieved.");
                        // Steps are passed as -1 so the stored step count stays, and the state-2
                        // write then starts the next postponed achievement.
                        storeAchievementInSharedPreferences(data.id, -1, 2);
                        mActivity.achievementReportedCallback(data.id, data.numSteps);
                    }
                    else{
                        // The preference stays at state 1, so this achievement is resent by
                        // fireOnePostponedAchievement on a later connection.
                        Utils.printDebugWithTag("[GAPI]", "Failed to register achievement '" + data.id + "', will try again later...");
                    }
                    
                    mCallbackAboutTheseAchievements.remove(i);
                }else{
                    i++;
                }
            }
        }catch (Throwable t){
            Utils.printExceptionWithTag("[GAPI]", t);
        }
    }

    /**
     * Synchronized on the class so writes from separate executor threads do not overlap. commit
     * blocks until the write finishes, which is why callers run it off the UI thread.
     */
    private static synchronized void setSharedPreferencesInts_WorkerThread(final Map<String, Integer> intMap) {
        try {
            Utils.printDebugWithTag("[GAPI]", "setSharedPreferencesInts_WorkerThread()");
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            Iterator<Map.Entry<String, Integer>> iter = intMap.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry<String, Integer> pair = iter.next();
                editor.putInt(pair.getKey(), pair.getValue());
            }

            if(!editor.commit())
                Utils.printErrorWithTag("[GAPI]", "setSharedPreferencesInts_WorkerThread(): failed to commit SharedPreferences changes!");
        }catch (Throwable t){
            Utils.printExceptionWithTag("[GAPI]", t);
        }
    }


    /**
     * Loads the snapshot at most once per process: right away if signed in, otherwise by flagging
     * onConnected to do it.
     */
    public static void tryLoadFromSnapshot(){
        try {
            if (!isActive)
                return;

            Utils.printDebugWithTag("[GAPI]", "tryLoadFromSnapshot()");
            if (mDidLoadFromSnapshot)
                return;

            if (isSignedIn()) {
                loadFromSnapshot();
                mLoadFromSnapshotPending = false;
            } else {
                mLoadFromSnapshotPending = true;
            }

            // Set even when the load is only deferred, so later calls do not queue it again.
            mDidLoadFromSnapshot = true;
        } catch (Throwable t) {
            Utils.printExceptionWithTag("[GAPI]", t);
        }
    }
}
