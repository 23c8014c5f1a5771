package com.dalletor.hexblockspuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.MobileAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/**
 * Ads jobs 4 (app-open ad), 5 (native ad), 6 (rewarded ad) and 9 (expiry), through the statics the
 * game calls, the activity's lifecycle and the ads tick the renderer drives (about once a second).
 */
@RunWith(RobolectricTestRunner.class)
public class GameAdsRewardsTest {
    /** ExpirableAd's limit, 3 hours, plus a second **/
    private static final long EXPIRED = 3 * 3600 * 1000L + 1000;

    private GameActivity activity;

    private interface Cond { boolean ok() throws Exception; }

    /** GameAds and the SDK wrappers start once per process: each test gets a fresh process's statics **/
    @Before
    public void freshAdsStatics() throws Exception {
        new GameAdsTest().reset();
    }

    @After
    public void resetStandIns() {
        MobileAds.nativeHasVideo = MobileAds.showFails = MobileAds.closedEarly = false;
    }

    /** Launches the game, starts ads as the game does and gives consent; returns once a native is ready **/
    private void start() throws Exception {
        activity = GameLauncher.launch();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        GameAds.init(dm.widthPixels, dm.heightPixels, false);
        GameLauncher.frame();
        click(AlertDialog.BUTTON_POSITIVE); // the consent form's "Consent"
        until(() -> GameAds.isNativeReady);
    }

    /** Steps frames until cond holds, failing after 25 s **/
    private static void until(Cond cond) throws Exception {
        long end = System.currentTimeMillis() + 25000;
        while (!cond.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            GameLauncher.frame();
        }
    }

    /** Clicks a button of the latest alert dialog, then steps a frame **/
    private static void click(int which) throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        GameLauncher.frame();
    }

    /** The user leaves the game and comes back; tells whether an app-open ad came up for the game **/
    private static boolean resumeShowsOpenAd() throws InterruptedException {
        int mark = GameLauncher.logMark();
        GameLauncher.controller.pause().resume();
        GameLauncher.frame();
        return GameLauncher.logSince(mark).contains("openAdStart()");
    }

    /** Closes the shown full-screen ad and comes back to the game from the ad's screen **/
    private static void closeAd() throws InterruptedException {
        GameLauncher.controller.pause();
        click(AlertDialog.BUTTON_POSITIVE);
        GameLauncher.controller.resume();
        GameLauncher.frame();
    }

    private static Object ads(String field) throws Exception {
        Field f = GameAds.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    private static UniOpenAd openAd() throws Exception {
        return ((UniOpenAd[]) ads("openAds"))[GameAds.ADE_NETWORK_ADMOB];
    }

    private static UniNative nativeAd() throws Exception {
        return ((UniNative[]) ads("natives"))[GameAds.ADE_NETWORK_ADMOB];
    }

    private static UniInterstitial reward() throws Exception {
        return ((UniInterstitial[]) ads("rewards"))[(Integer) ads("currentReward")];
    }

    private String latestMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    // Job 4
    @Test
    public void appOpenAdShowsOnResumeBetweenOpenAdStartAndEnd() throws Exception {
        start();
        int mark = GameLauncher.logMark();
        assertTrue(resumeShowsOpenAd());
        assertFalse(GameLauncher.logSince(mark).contains("openAdEnd()"));
        click(AlertDialog.BUTTON_POSITIVE);
        GameLauncher.frame();
        String log = GameLauncher.logSince(mark);
        assertTrue(log, log.indexOf("openAdEnd()") > log.indexOf("openAdStart()"));
        assertFalse(GameAds.isShowingOpenAd);
    }

    // Job 5
    @Test
    public void nativeAdIsPlacedShownFadedAndHidden() throws Exception {
        MobileAds.nativeHasVideo = true;
        start();
        GameAds.setupNative(10, 20, 300, 250);
        View view = GameAds.getNativeView();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(10, lp.leftMargin);
        assertEquals(20, lp.topMargin);
        assertEquals(300, lp.width);
        assertEquals(250, lp.height);

        int mark = GameLauncher.logMark();
        GameAds.showNative(0.5f);
        assertSame(activity.getWindow().getDecorView(), view.getRootView());
        assertEquals(0.5f, view.getAlpha(), 0);
        assertTrue(GameLauncher.logSince(mark).contains("fadeoutMusic()"));
        GameAds.setNativeAlpha(0.8f);
        assertEquals(0.8f, view.getAlpha(), 0);

        mark = GameLauncher.logMark();
        GameAds.hideNative();
        assertNull(view.getParent());
        assertTrue(GameLauncher.logSince(mark).contains("fadeinMusic()"));
    }

    // Job 6
    @Test
    public void rewardedAdAsksFirstThenItsRewardReachesTheGame() throws Exception {
        start();
        GameAds.prepareRewards();
        until(() -> reward().isLoaded());

        GameAds.showReward();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.reward_vid), latestMessage());
        assertEquals(activity.getString(R.string.dia_yes), ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.dia_no), ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog()); // "no": no ad

        int mark = GameLauncher.logMark();
        GameAds.showReward();
        click(AlertDialog.BUTTON_POSITIVE);
        assertNotSame(ask, ShadowAlertDialog.getLatestAlertDialog()); // the ad
        assertTrue(GameAds.isShowingReward);
        click(AlertDialog.BUTTON_POSITIVE); // watched to the end and closed
        GameLauncher.frame();
        assertTrue(GameLauncher.logSince(mark).contains("onReward(1)"));
    }

    // Job 6's rules: an ad closed before its end grants nothing; one that fails to show still ends for the game
    @Test
    public void rewardedAdClosedAtOnceGrantsNoReward() throws Exception {
        start();
        GameAds.prepareRewards();
        until(() -> reward().isLoaded());
        MobileAds.closedEarly = true;
        int mark = GameLauncher.logMark();
        GameAds.showReward();
        click(AlertDialog.BUTTON_POSITIVE);
        click(AlertDialog.BUTTON_POSITIVE); // closed as soon as it opened
        GameLauncher.frame();
        String log = GameLauncher.logSince(mark);
        assertTrue(log, log.contains("onClosedInterstitial()") && !log.contains("onReward("));
    }

    @Test
    public void rewardedAdThatFailsToShowEndsForTheGame() throws Exception {
        start();
        GameAds.prepareRewards();
        until(() -> reward().isLoaded());
        UniInterstitial failing = reward();
        MobileAds.showFails = true;
        int mark = GameLauncher.logMark();
        GameAds.showReward();
        click(AlertDialog.BUTTON_POSITIVE);
        GameLauncher.frame();
        assertTrue(GameLauncher.logSince(mark).contains("onClosedInterstitial()"));
        assertNotSame(failing, reward());
    }

    // Job 9
    @Test
    public void adLoadedOverThreeHoursAgoIsExpiredAndReloaded() throws Exception {
        start();
        UniNative ad = nativeAd();
        View old = ad.view;
        ad.mLastLoadedTicks -= EXPIRED;
        GameAds.showNative(1f);
        assertNull(old.getParent());
        assertFalse(GameAds.mustBeShowingNative);

        until(() -> ad.isLoaded() && GameAds.isNativeReady); // the tick reloads it
        GameAds.showNative(1f);
        assertNotSame(old, ad.view);
        assertNotNull(ad.view.getParent());
    }

    // Job 4's rules: not after a screen the game opened itself, nor while a native is shown, nor twice within 48 s
    @Test
    public void openAdWaitsAfterOwnScreenAndNativeAndFor48Seconds() throws Exception {
        start();
        GameActivity.showRatingDialog();
        click(AlertDialog.BUTTON_POSITIVE); // rate: opens the store page
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(resumeShowsOpenAd());

        GameAds.showNative(1f);
        assertFalse(resumeShowsOpenAd());
        GameAds.hideNative();

        assertTrue(resumeShowsOpenAd());
        closeAd();
        UniOpenAd ad = openAd();
        until(ad::isLoaded); // reloaded a few ticks after closing
        Field shown = UniOpenAd.class.getDeclaredField("mLastShownMillis");
        shown.setAccessible(true);
        shown.setLong(ad, shown.getLong(ad) - 49000);
        assertTrue(resumeShowsOpenAd());
        closeAd();

        until(ad::isLoaded);
        assertFalse(resumeShowsOpenAd()); // shown less than 48 s ago
        assertTrue(ad.isLoaded());
    }

    // Job 5's rules: no fade for a still native; alpha only while shown; reload after three shows; rotation after maxLoads
    @Test
    public void nativeReloadsAfterThreeShowsAndRotatesAfterMaxLoads() throws Exception {
        start();
        UniNative ad = nativeAd();
        View first = ad.view;
        GameAds.setNativeAlpha(0.3f);
        assertEquals(1f, first.getAlpha(), 0);

        int mark = GameLauncher.logMark();
        for (int i = 0; i < 3; i++) {
            GameAds.showNative(1f);
            assertNotNull(first.getParent());
            GameAds.hideNative();
        }
        assertFalse(GameLauncher.logSince(mark).contains("fadeoutMusic()"));
        until(() -> ad.isLoaded() && GameAds.isNativeReady);
        assertEquals(2, ad.numLoads);
        assertNotSame(first, ad.view);

        ad.numLoads = ad.maxLoads;
        GameAds.showNative(1f);
        GameAds.hideNative();
        assertEquals(0, ad.numLoads);
        assertSame(ad.view, GameAds.getNativeView()); // AdMob serves the only natives: rotation comes back to it
        assertTrue(GameAds.isNativeReady);
    }

    // Job 6's rules: showReward alone starts rewards; none loaded: no_videos; next network after a reward; expired: no_videos, then reloaded
    @Test
    public void rewardsStartOnDemandRotateAfterEachRewardAndReloadWhenExpired() throws Exception {
        start();
        GameAds.showReward();
        assertEquals(activity.getString(R.string.no_videos), latestMessage());
        until(() -> reward().isLoaded());

        UniInterstitial first = reward();
        GameAds.showReward();
        click(AlertDialog.BUTTON_POSITIVE);
        click(AlertDialog.BUTTON_POSITIVE);
        UniInterstitial next = reward();
        assertNotSame(first, next);
        assertTrue(next.isLoaded());

        next.mLastLoadedTicks -= EXPIRED;
        GameAds.showReward();
        assertEquals(activity.getString(R.string.no_videos), latestMessage());
        until(next::isLoaded);
        GameAds.showReward();
        assertEquals(activity.getString(R.string.reward_vid), latestMessage());
    }
}
