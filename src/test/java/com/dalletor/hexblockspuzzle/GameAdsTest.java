package com.dalletor.hexblockspuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ads.Banner;
import com.dalletor.common.GoogleMobileAdsConsentManager;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.unity3d.ads.UnityAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

/**
 * Ads jobs 1 (start and consent), 2 (banner), 3 (interstitial), 7 (privacy options) and 8 (sound),
 * then the first-request, rotation, reload and timeout rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class GameAdsTest {
    static final String FORM = "May ads use your data to be personalised?";

    /**
     * GameAds, the consent manager and ChartboostShared keep their state in statics and start only
     * once a process: each test starts (and leaves) them as a new process has them.
     */
    @Before
    @After
    public void reset() throws Exception {
        for (Field f : GameAds.class.getDeclaredFields()) {
            Class<?> t = f.getType();
            if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()) || f.getName().equals("gravity"))
                continue;
            f.setAccessible(true);
            f.set(null, t.isArray() ? Array.newInstance(t.getComponentType(), GameAds.ADE_NETWORK_COUNT)
                    : t.isPrimitive() ? Array.get(Array.newInstance(t, 1), 0) : null);
        }
        Field consent = GoogleMobileAdsConsentManager.class.getDeclaredField("instance");
        consent.setAccessible(true);
        consent.set(null, null);
        ChartboostShared.isSetup = ChartboostShared.isReady = UnityAdsShared.isSetup = false;
        MobileAds.noFill = Chartboost.noFill = UnityAds.noFill = false;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the game, starts the ads as the game does and answers the consent form */
    static void start(boolean consent) throws Exception {
        GameLauncher.launch();
        GameAds.init(480, 800, false);
        idle();
        assertEquals(FORM, shownDialog());
        click(consent ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
    }

    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /**
     * n ads ticks, each started by GameAds.tick() as the renderer's frame does a second after the
     * last; with answers, the UI thread's posted work (the ad loads' answers) runs after each.
     */
    static void ticks(int n, boolean answers) throws Exception {
        Field last = GameAds.class.getDeclaredField("lastTick");
        last.setAccessible(true);
        for (int i = 0; i < n; i++) {
            last.setLong(null, System.currentTimeMillis() - 1000);
            GameAds.tick();
            if (answers)
                idle();
        }
    }

    static void ticks(int n) throws Exception {
        ticks(n, true);
    }

    /** The message of the dialog up now (a full-screen ad's or the consent form's), or null */
    static String shownDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
    }

    static String showInterstitial() {
        GameAds.showInterstitial();
        idle();
        return shownDialog();
    }

    static View find(View v, Class<?> type) {
        if (type.isInstance(v))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    static View find(Class<?> type) {
        return find(GameActivity.single.getWindow().getDecorView(), type);
    }

    static boolean shown(Class<?> type) {
        View v = find(type);
        return v != null && v.isShown();
    }

    static String chartboostGdpr() {
        return Chartboost.getDataUseConsent(null, "gdpr").getConsent();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    /** Job 1: Unity and Chartboost start at once, AdMob once consent is given, and gets the first requests */
    @Test
    public void startOfAds_consentGiven() throws Exception {
        GameLauncher.launch();
        GameAds.init(480, 800, false);
        idle();
        assertEquals(FORM, shownDialog());
        assertTrue(UnityAdsShared.isSetup && ChartboostShared.isReady);
        assertNull(find(AdView.class));
        click(AlertDialog.BUTTON_POSITIVE);
        // AdMob started, its banner asked for and loaded
        assertEquals(1, ((ViewGroup) find(AdView.class)).getChildCount());
        ticks(10);
        assertNull(showInterstitial());
        ticks(1);
        assertEquals("Ad", showInterstitial());
    }

    /** Job 2 */
    @Test
    public void banner_showAndHide() throws Exception {
        start(true);
        GameAds.showBanner();
        assertTrue(shown(AdView.class));
        GameAds.hideBanner();
        assertFalse(shown(AdView.class));
    }

    /** Job 3 */
    @Test
    public void interstitial_pausesGameUntilClosed() throws Exception {
        start(true);
        ticks(11);
        int mark = GameLauncher.logMark();
        assertEquals("Ad", showInterstitial());
        assertTrue(GameLauncher.logSince(mark).contains("onAppPaused()"));
        click(AlertDialog.BUTTON_POSITIVE);
        GameLauncher.frame();
        String log = GameLauncher.logSince(mark);
        assertTrue(log, log.contains("onAppResumed()") && log.contains("onClosedInterstitial()"));
    }

    /** Job 7 */
    @Test
    public void privacyOptions_chartboostFollowsNewChoice() throws Exception {
        start(true);
        await(() -> chartboostGdpr().equals("1"));
        GameActivity.showPrivacySettings();
        idle();
        assertEquals(FORM, shownDialog());
        click(AlertDialog.BUTTON_NEGATIVE);
        await(() -> chartboostGdpr().equals("0"));
    }

    /** Job 8 */
    @Test
    public void toggleSound_setsAdsMuted() throws Exception {
        GameLauncher.launch();
        GameActivity.onToggleSound(1);
        assertTrue(MobileAds.appMuted);
        GameActivity.onToggleSound(0);
        assertFalse(MobileAds.appMuted);
    }

    /** Job 1's rules: with consent refused AdMob stays off; first requests wait for it 18 ticks, then go to the others */
    @Test
    public void consentRefused_othersServeAfterAdMobsWait() throws Exception {
        start(false);
        ticks(18);
        assertNull(find(Banner.class));
        assertNull(showInterstitial());
        ticks(1);
        assertTrue(showInterstitial().startsWith("Unity"));
        click(AlertDialog.BUTTON_POSITIVE);
        GameAds.showBanner();
        assertTrue(shown(Banner.class));
        assertNull(find(AdView.class));
    }

    /** Job 1's rules: rewards prepared first, so the networks are ready before the ads start: their ads come all the same */
    @Test
    public void startOfAds_afterRewardsPrepared() throws Exception {
        GameLauncher.launch();
        GameAds.prepareRewards();
        idle();
        click(AlertDialog.BUTTON_POSITIVE);
        assertNull(find(AdView.class));
        GameAds.init(480, 800, false);
        idle();
        assertEquals(1, ((ViewGroup) find(AdView.class)).getChildCount());
    }

    /** Job 2's rules: a show counts when it lasted over 6 ticks; after 3 counted shows the next network's banner is used */
    @Test
    public void banner_nextNetworkAfterThreeCountedShows() throws Exception {
        start(true);
        for (int showTicks : new int[] {3, 7, 7, 7}) {
            GameAds.showBanner();
            assertTrue(shown(AdView.class));
            ticks(showTicks);
            GameAds.hideBanner();
            idle();
        }
        GameAds.showBanner();
        assertTrue(shown(Banner.class));
        assertFalse(shown(AdView.class));
    }

    /**
     * Job 3's rules: a closed interstitial reloads on the 4th tick; after 3 loads the next network
     * is used; a failed load moves on at once; a load unanswered for 33 ticks times out.
     */
    @Test
    public void interstitial_reloadAndRotation() throws Exception {
        start(true);
        ticks(11);
        assertEquals("Ad", showInterstitial());
        click(AlertDialog.BUTTON_POSITIVE);
        ticks(3);
        assertNull(showInterstitial());
        ticks(1);
        assertEquals("Ad", showInterstitial());
        click(AlertDialog.BUTTON_POSITIVE);
        ticks(4);
        assertEquals("Ad", showInterstitial());
        click(AlertDialog.BUTTON_POSITIVE);
        // AdMob has had 3 loads: Unity's is asked for at once
        assertTrue(showInterstitial().startsWith("Unity"));
        UnityAds.noFill = true;
        click(AlertDialog.BUTTON_POSITIVE);
        // Unity's reload fails on the 4th tick: Chartboost is flagged and loads on the next
        ticks(5);
        assertTrue(showInterstitial().startsWith("Chartboost"));
        click(AlertDialog.BUTTON_POSITIVE);
        // Chartboost's reload (4th tick) stays unanswered through 33 more ticks: on to AdMob
        ticks(36, false);
        idle();
        assertEquals("Ad", showInterstitial());
    }
}
