/*
 * Drives GameActivity's Play Games entry points (showLeaderboard, submitScore, unlockAchievement,
 * saveToRemote, tryLoadingSnapshot) under Robolectric and checks what reaches the Games clients,
 * the shared preferences and the game's log. The sign-in and Games classes are steered through
 * static fields: GoogleSignIn.account decides whether a silent sign-in finds an account,
 * Games.failWithStatus makes calls fail with a status, and the clients' static collections record
 * what was sent. That state and GoogleGameServices's own static flags outlive a test, so reset
 * clears both before each one. Sign-in screens are ended by hand with signInOnScreen, and work
 * that crosses threads is awaited by stepping frames through until.
 */
package com.dalletor.hexblockspuzzle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dalletor.common.GoogleGameServices;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Play Games services: sign-in, leaderboards, scores, achievements and cloud save, as the game reaches them through GameActivity **/
@RunWith(RobolectricTestRunner.class)
public class GoogleGameServicesTest {
    /**
     * Set by each test from GameLauncher.launch(); signInOnScreen and assertScreen read the
     * activities it started for a result.
     */
    private GameActivity activity;

    @Before
    public void reset() throws Exception {
        // These static fields outlive a test, so without clearing them one test's account, failure
        // code, sent scores or saves would carry into the next.
        GoogleSignIn.account = null;
        // Zero lets calls succeed; tests set a CommonStatusCodes value to make calls fail and set
        // zero again to restore success.
        Games.failWithStatus = 0;
        LeaderboardsClient.bestScores.clear();
        AchievementsClient.unlocked.clear();
        AchievementsClient.steps.clear();
        SnapshotsClient.saved.clear();
        // Number of conflict rounds SnapshotsClient reports on the next open; the last test sets
        // 12 and 11.
        SnapshotsClient.conflicts = 0;
        // what GoogleGameServices.init leaves from the last test
        for (String name : new String[]{"mConnected", "mIsInSilentSignin", "mNoMoreSilentSignIn", "mDidLoadFromSnapshot", "mLoadFromSnapshotPending"})
            field(name).setBoolean(null, false);
        // Scores queued while signed out sit in a static map; clearing it keeps an earlier test's
        // boards from being sent on the next sign-in.
        queuedScores().clear();
        ((List<?>) field("mCallbackAboutTheseAchievements").get(null)).clear();
    }

    /**
     * Reads GoogleGameServices's private fields by reflection; get(null) and setBoolean(null, ...)
     * work only because those fields are static, and a renamed field makes this throw
     * NoSuchFieldException.
     */
    private static Field field(String name) throws Exception {
        Field f = GoogleGameServices.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * The queue of scores waiting for a connection, typed loosely because the tests only call
     * isEmpty and clear on it.
     */
    private static Map<?, ?> queuedScores() throws Exception {
        return (Map<?, ?>) field("mScoresToSubmitWhenConnected").get(null);
    }

    /**
     * The preferences file named GameActivity, where the game keeps its sign-in flag and the
     * YouAchieved_ entries the tests read.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("GameActivity", Context.MODE_PRIVATE);
    }

    /**
     * A fixed account; placed in GoogleSignIn.account, it is what a silent sign-in finds.
     */
    private static GoogleSignInAccount account() {
        return GoogleSignInAccount.fromAccount(new Account("player@example.com", "com.google"));
    }

    /**
     * Runs only the main looper's pending work; unlike until, no frame is drawn, so queued
     * GL-thread events stay waiting.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Steps frames (with their 1 s ticks and the worker threads' writes) until the condition holds **/
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // At most ten seconds of wall clock; each GameLauncher.frame sleeps at least 16 ms, so
        // this allows about 600 frames before failing with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            GameLauncher.frame();
        }
    }

    /** The player ends the sign-in screen the game opened: signs in, or cancels it **/
    private void signInOnScreen(boolean signIn) {
        // Takes the next started-for-result intent and removes it, so each call consumes one
        // screen, and a screen a test does not take is seen by the next call.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, screen.requestCode);
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, screen.intent.getAction());
        // On success the result carries the account name as an extra; a cancelled screen returns
        // no data.
        shadowOf(activity).receiveResult(screen.intent, signIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                signIn ? new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com") : null);
        // Runs what the result posted to the main looper before the caller asserts.
        idle();
    }

    private void assertScreen(String action, String board) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The leaderboard and the achievements screens are both expected with request code 5001.
        assertEquals(5001, screen.requestCode);
        assertEquals(action, screen.intent.getAction());
        // A null board fits both the all-leaderboards screen and the achievements screen, which
        // carry no board id.
        assertEquals(board, screen.intent.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));
    }

    private static int state(String achievement) {
        // 0 when nothing is stored, 1 after an unlock not yet confirmed, 2 once confirmed, as the
        // tests below wait for.
        return prefs().getInt("YouAchieved_" + achievement, 0);
    }

    @Test
    public void silentSignInAtStart() throws Exception {
        // With this flag and an account present, the launch itself signs in silently, so no
        // sign-in screen must be started.
        prefs().edit().putInt("PlayerLoggedToGooglePlayServicesBefore", 1).commit();
        GoogleSignIn.account = account(); // signed in on the sign-in screen in an earlier run
        int mark = GameLauncher.logMark();
        activity = GameLauncher.launch();
        GameLauncher.frame();
        assertTrue(GameActivity.isLoggedIn());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(GameLauncher.logSince(mark).contains("onGPSLoginAttempt()"));
    }

    @Test
    public void interactiveSignInOpensTheAskedScreen() throws Exception {
        activity = GameLauncher.launch();
        // Signed out, asking for a leaderboard opens the sign-in screen instead of the board.
        GameActivity.showLeaderboard("board");
        signInOnScreen(false);
        String alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // A cancelled sign-in shows an alert whose message carries the status code.
        assertTrue(alert, alert.startsWith("Sign-in failed.\n(Error=") && alert.contains("12501"));
        assertFalse(GameActivity.isLoggedIn());
        // After a failed sign-in the asked leaderboard is not opened later.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        GameActivity.showLeaderboard("board");
        signInOnScreen(true);
        assertTrue(GameActivity.isLoggedIn());
        assertScreen(LeaderboardsClient.ACTION_SHOW_LEADERBOARDS, "board");
        // "::all::" asks for the screen of all leaderboards, which carries no board id.
        GameActivity.showLeaderboard("::all::");
        idle();
        assertScreen(LeaderboardsClient.ACTION_SHOW_LEADERBOARDS, null);
    }

    @Test
    public void scoresKeptWhileSignedOutAndSentOnSignIn() throws Exception {
        activity = GameLauncher.launch();
        // Signed out, scores queue per board and a later one replaces the earlier: 20 then 10
        // leaves 10 for b.
        GameActivity.submitScore(20, "b");
        GameActivity.submitScore(10, "b");
        GameActivity.submitScore(5, "a");
        idle();
        assertTrue(LeaderboardsClient.bestScores.isEmpty());

        GameActivity.showLeaderboard("b");
        signInOnScreen(true);
        assertEquals(Map.of("a", 5L, "b", 10L), LeaderboardsClient.bestScores); // the last score per board
        // Sending empties the queue, so a later sign-in does not send these again.
        assertTrue(queuedScores().isEmpty());

        // Signed in, a score goes out at once instead of being queued.
        GameActivity.submitScore(30, "c");
        idle();
        assertEquals(Long.valueOf(30), LeaderboardsClient.bestScores.get("c"));

        // Cleared so the next check sees only what showAchievements sends.
        LeaderboardsClient.bestScores.clear();
        GameActivity.showAchievements(); // sends the kept score of the first board first
        idle();
        assertEquals(Map.of("a", 5L), LeaderboardsClient.bestScores);
        assertScreen(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, null);
    }

    @Test
    public void achievementsStoredThenSentAndConfirmed() throws Exception {
        activity = GameLauncher.launch();
        // A second argument of 0 unlocks outright, a positive one sets steps: counted ends with 3
        // steps and is not in the unlocked set.
        GameActivity.unlockAchievement("first", 0);
        GameActivity.unlockAchievement("counted", 3);
        // The states are written off the main thread, so frames are stepped until the preferences
        // show them.
        until(() -> state("first") == 1 && state("counted") == 1 && prefs().getInt("YouAchievedSteps_counted", 0) == 3);
        GameLauncher.frame(); // still signed out: nothing is sent
        assertTrue(AchievementsClient.unlocked.isEmpty() && AchievementsClient.steps.isEmpty());

        int mark = GameLauncher.logMark();
        GameActivity.showAchievements();
        signInOnScreen(true);
        assertScreen(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, null);
        // The game's log shows one report callback per achievement, with its steps argument.
        until(() -> GameLauncher.logSince(mark).contains("achievementReportedCallback(first, 0)")
                && GameLauncher.logSince(mark).contains("achievementReportedCallback(counted, 3)"));
        until(() -> state("first") == 2 && state("counted") == 2);
        assertTrue(AchievementsClient.unlocked.contains("first"));
        assertFalse(AchievementsClient.unlocked.contains("counted"));
        assertEquals(Integer.valueOf(3), AchievementsClient.steps.get("counted"));

        // Unlocked while signed in, it is sent directly and confirmed without a further sign-in.
        GameActivity.unlockAchievement("later", 2);
        until(() -> state("later") == 2);
        GameLauncher.frames(3);
        assertEquals(Integer.valueOf(2), AchievementsClient.steps.get("later")); // sent once
    }

    @Test
    public void cloudSaveWrittenAndLoadedOnce() throws Exception {
        activity = GameLauncher.launch();
        // A snapshot named Progress already on the server, holding three bytes.
        SnapshotsClient.saved.put("Progress", new Snapshot(new SnapshotMetadata("Progress", null, null), new byte[]{5, 6, 7}));
        // Signed out, the save is dropped and the load leaves no pending flag.
        GameActivity.saveToRemote(new byte[]{1});
        GameActivity.tryLoadingSnapshot();
        idle();
        assertFalse(activity.savedDataPending);

        int mark = GameLauncher.logMark();
        GameActivity.showAchievements();
        signInOnScreen(true);
        assertArrayEquals(new byte[]{5, 6, 7}, activity.savedGameData); // the save while signed out was dropped
        // The received bytes reach the game's log as a byte count and a hex string.
        until(() -> GameLauncher.logSince(mark).contains("onRemoteDataReceived(3 bytes: 050607)"));

        // Signed in, the save writes the snapshot with the game's description and a cover image.
        GameActivity.saveToRemote(new byte[]{9, 8});
        idle();
        Snapshot saved = SnapshotsClient.saved.get("Progress");
        assertArrayEquals(new byte[]{9, 8}, saved.getSnapshotContents().readFully());
        assertEquals("Keep on solving :)", saved.getMetadata().getDescription());
        assertNotNull(saved.getMetadata().getCoverImage());

        // A second load after one has succeeded sets no pending flag.
        GameActivity.tryLoadingSnapshot();
        idle();
        assertFalse(activity.savedDataPending);
    }

    // Rules the jobs rest on

    @Test
    public void silentSignInOnResumeReachesTheGameOpensNoLeftoverScreenAndIsRemembered() throws Exception {
        activity = GameLauncher.launch();
        GameActivity.showLeaderboard("board");
        signInOnScreen(false);
        GoogleSignIn.account = account(); // then signed in elsewhere (the Play Games app)
        int mark = GameLauncher.logMark();
        // Pausing and resuming starts a silent sign-in that finds the account; the flag then
        // stored makes later launches try silently.
        GameLauncher.controller.pause().resume();
        until(() -> GameLauncher.logSince(mark).contains("onConnectingEnded()")
                && prefs().getInt("PlayerLoggedToGooglePlayServicesBefore", 0) == 1);
        assertTrue(GameActivity.isLoggedIn());
        // The leaderboard asked for before the cancelled sign-in is not opened now.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void storedAchievementsGoOneAtATime() throws Exception {
        // Two achievements stored but not confirmed.
        prefs().edit().putInt("YouAchieved_a", 1).putInt("YouAchieved_b", 1).commit(); // stored in an earlier run
        activity = GameLauncher.launch();
        GameActivity.showLeaderboard("board");
        signInOnScreen(true);
        // Just after sign-in only one has been sent; the other follows once the first is
        // confirmed, so frames are stepped until both reach state 2.
        assertEquals(1, AchievementsClient.unlocked.size());
        until(() -> state("a") == 2 && state("b") == 2);
        assertEquals(2, AchievementsClient.unlocked.size());
    }

    @Test
    public void submissionNeedingResolutionStopsSilentSignIns() throws Exception {
        prefs().edit().putInt("PlayerLoggedToGooglePlayServicesBefore", 1).commit();
        GoogleSignIn.account = account();
        activity = GameLauncher.launch();
        Games.failWithStatus = CommonStatusCodes.NETWORK_ERROR; // a network error keeps the connection
        GameActivity.submitScore(1, "board");
        idle();
        assertTrue(GameActivity.isLoggedIn());

        // A status needing resolution ends the connection.
        Games.failWithStatus = CommonStatusCodes.RESOLUTION_REQUIRED;
        GameActivity.submitScore(2, "board");
        idle();
        assertFalse(GameActivity.isLoggedIn());
        // A resume after that tries no silent sign-in, so the player stays signed out.
        GameLauncher.controller.pause().resume();
        GameLauncher.frame();
        assertFalse(GameActivity.isLoggedIn());

        // an interactive sign-in is still possible; a failed achievement stays stored and goes out on the next one
        Games.failWithStatus = 0;
        GameActivity.showLeaderboard("board");
        signInOnScreen(true);
        // CANCELED on the unlock also ends the connection, as the next check shows.
        Games.failWithStatus = CommonStatusCodes.CANCELED;
        GameActivity.unlockAchievement("a", 0);
        idle();
        assertFalse(GameActivity.isLoggedIn());
        until(() -> state("a") == 1);
        Games.failWithStatus = 0;
        GameActivity.showAchievements();
        signInOnScreen(true);
        until(() -> state("a") == 2);
        assertTrue(AchievementsClient.unlocked.contains("a"));
    }

    @Test
    public void snapshotConflictsResolvedWithTheServersSnapshotForAtMost12Rounds() throws Exception {
        activity = GameLauncher.launch();
        // The server holds one byte before the conflict rounds are set.
        SnapshotsClient.saved.put("Progress", new Snapshot(new SnapshotMetadata("Progress", null, null), new byte[]{1}));
        GameActivity.showAchievements();
        signInOnScreen(true);
        // With 12 conflict rounds the save gives up, so the server keeps its 1.
        SnapshotsClient.conflicts = 12;
        GameActivity.saveToRemote(new byte[]{2});
        idle();
        assertArrayEquals(new byte[]{1}, SnapshotsClient.saved.get("Progress").getSnapshotContents().readFully());
        // With 11 rounds the save resolves and writes 3.
        SnapshotsClient.conflicts = 11;
        GameActivity.saveToRemote(new byte[]{3});
        idle();
        assertArrayEquals(new byte[]{3}, SnapshotsClient.saved.get("Progress").getSnapshotContents().readFully());
        // A load through 11 conflict rounds still yields the server's 3.
        SnapshotsClient.conflicts = 11;
        GameActivity.tryLoadingSnapshot();
        idle();
        assertArrayEquals(new byte[]{3}, activity.savedGameData);
    }
}
