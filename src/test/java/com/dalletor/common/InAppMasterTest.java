/*
 * Drives InAppMaster under Robolectric against a BillingClient whose held purchases and setup
 * response code are static fields each test sets. The first tests run the whole game through
 * GameLauncher frames and read both the game's log view text and the captured Android log; the
 * later ones call tickEach330Millis directly and read InAppMaster's private static fields by
 * reflection. Purchases are signed with one RSA key pair, generated once for the class, whose
 * base64 public key is passed to InAppMaster.init. Each test relaunches the game and starts
 * InAppMaster again, after setUp has destroyed the previous instance.
 */
package com.dalletor.common;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.dalletor.common.InAppMaster.State;
import com.dalletor.hexblockspuzzle.GameActivity;
import com.dalletor.hexblockspuzzle.GameLauncher;
import com.dalletor.hexblockspuzzle.JNILib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The purchase jobs through the game, then InAppMaster's states, backoff and error paths tick by tick. */
@RunWith(RobolectricTestRunner.class)
public class InAppMasterTest {
    /**
     * The first two SKUs are also passed as the second list in each init call; those purchases are
     * consumed, while remove_ads is acknowledged and stays owned.
     */
    private static final List<String> SKUS = Arrays.asList("hintpackage_0", "hintpackage_1", "remove_ads");
    /**
     * Static, so the pair is generated once and reused by every test; signed() and publicKey()
     * both come from it.
     */
    private static KeyPair keys;
    private final StringBuilder calls = new StringBuilder();
    /**
     * Records callbacks in order as text so tests can compare sequences; onSkuDetails records only
     * the SKU, not the price.
     */
    private final InAppMaster.Callbacks recorder = new InAppMaster.Callbacks() {
        public void onItem(String it, int quantity) { calls.append("onItem(" + it + ", " + quantity + ")\n"); }
        public void onSkuDetails(String sku, String price) { calls.append(sku + "\n"); }
    };

    @Before
    public void setUp() throws Exception {
        // These BillingClient settings are static, so each test starts from no held purchases and
        // a successful setup.
        BillingClient.heldPurchases.clear();
        BillingClient.setupResponseCode = BillingResponseCode.OK;
        InAppMaster.destroy(); // the SKU details and purchases of an earlier test's game
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        }
    }

    @Test
    public void launchSendsEveryPriceToTheGameAndReachesIdle() {
        // The mark skips log view text left by earlier launches, so only this launch's lines are
        // checked.
        int mark = game().length();
        launch();
        framesUntil(() -> state() == State.IDLE);
        String game = game().substring(mark);
        // All three SKUs reach the game with their prices, in the order of SKUS.
        assertTrue(game, game.contains("onSkuDetails(hintpackage_0, $0.99)\nonSkuDetails(hintpackage_1, $2.99)\nonSkuDetails(remove_ads, $1.99)"));
    }

    @Test
    public void unpaidPurchaseReturnsToIdleWithNothingAndUnknownSkuLaunchesNothing() {
        launch();
        framesUntil(() -> state() == State.IDLE);
        int mark = game().length();
        GameActivity.purchase("hintpackage_0");
        // The flow ends in USER_CANCELED, so nothing is granted and the state returns to IDLE.
        framesUntil(() -> log().contains("USER_CANCELED") && state() == State.IDLE);
        assertTrue(log().contains("launchBillingFlow return OK!"));
        GameActivity.purchase("no_such_sku");
        framesUntil(() -> log().contains("Failed to find SKU no_such_sku"));
        // Splitting on launchBillingFlow counts its occurrences: exactly one means the unknown SKU
        // launched no flow.
        assertEquals(1, log().split("launchBillingFlow").length - 1);
        assertFalse(game().substring(mark).contains("onItem"));
    }

    @Test
    public void ownedPurchasesAreVerifiedGrantedAndConsumedOrAcknowledged() {
        GameActivity activity = launch();
        Purchase hint = signed("{\"productId\":\"hintpackage_0\",\"purchaseToken\":\"own0\",\"quantity\":2}");
        Purchase ads = signed("{\"productId\":\"remove_ads\",\"purchaseToken\":\"own1\"}");
        // forged reuses hint's signature over different JSON, so verification fails and it is
        // neither granted nor acknowledged.
        Purchase forged = purchase("{\"productId\":\"hintpackage_1\",\"purchaseToken\":\"own2\"}", hint.getSignature());
        BillingClient.heldPurchases.addAll(Arrays.asList(hint, ads, forged));
        int mark = game().length();
        // Reads the callbacks the launched game handed InAppMaster, so onItem still lands in the
        // game's log, and starts InAppMaster again with the key so the held purchases get
        // verified.
        InAppMaster.init(activity, publicKey(), SKUS, SKUS.subList(0, 2), (InAppMaster.Callbacks) get("mCallbacks"));
        framesUntil(() -> log().contains("Removing own0 from shared preferences") && state() == State.IDLE);
        String game = game().substring(mark);
        assertTrue(game, game.contains("onItem(hintpackage_0, 2)") && game.contains("onItem(remove_ads, 1)"));
        assertFalse(game.contains("onItem(hintpackage_1"));
        assertTrue(log().contains("Scheduling to consume: hintpackage_0=own0"));
        // own0 sits in to_consume while its consume is pending and is removed once the consume
        // succeeds.
        assertFalse(toConsume(activity).contains("own0"));
        // Only the consumed hint purchase leaves the held list; remove_ads is acknowledged and
        // stays, and the forged one is left untouched.
        assertEquals(Arrays.asList(ads, forged), BillingClient.heldPurchases);
        assertTrue(ads.isAcknowledged());
        assertFalse(forged.isAcknowledged());
    }

    @Test
    public void cheatConsumesRemoveAdsAndSaysSo() {
        // The purchase has an empty signature, yet the cheat still consumes it, as the empty held
        // list at the end shows.
        BillingClient.heldPurchases.add(purchase("{\"productId\":\"remove_ads\",\"purchaseToken\":\"cheat0\"}", ""));
        launch();
        framesUntil(() -> state() == State.IDLE);
        GameActivity.cheat_consume_remove_ads();
        framesUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Consume remove_ads success!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertTrue(BillingClient.heldPurchases.isEmpty());
    }

    @Test
    public void lostConnectionReconnectsAndBillingUnavailableIsTheEnd() {
        launch();
        framesUntil(() -> state() == State.IDLE);
        BillingClient.dropConnection();
        // After a drop, the reconnect runs with an increment of 6 and the connection returns to
        // IDLE.
        framesUntil(() -> log().contains("reinitialize(): mReconnectTimerIncrement == 6") && state() == State.IDLE);
        BillingClient.setupResponseCode = BillingResponseCode.BILLING_UNAVAILABLE;
        BillingClient.dropConnection();
        // With setup answering BILLING_UNAVAILABLE, the reconnect gives up and the state settles
        // on UNAVAILABLE.
        framesUntil(() -> state() == State.UNAVAILABLE);
    }

    @Test
    public void backoffRestartsWhenForcedDoublesOnUnforcedLossesAndIsCapped() {
        start(null);
        BillingClient.dropConnection();
        shadowOf(getMainLooper()).idle(); // onBillingServiceDisconnected: a forced reconnect
        assertEquals(4, ticksUntil(State.INIT)); // 3 ticks' countdown, then reconnect
        // The increment in use after a forced reconnect is 6; an unforced loss raises it to 12,
        // and later losses with no connected tick in between give 48, 192 and then 360, the cap.
        assertEquals(6, get("mReconnectTimerIncrement"));
        ticksUntil(State.IDLE);
        tick(); // a connected tick restarts backoff
        BillingClient.dropConnection(); // seen by the next tick before onBillingServiceDisconnected arrives
        assertEquals(7, ticksUntil(State.INIT));
        assertEquals(12, get("mReconnectTimerIncrement"));
        for (int increment : new int[] {48, 192, 360}) {
            // Each round reconnects within one tick and the test drops the connection at once, so
            // no connected tick restarts the backoff before the next loss.
            assertEquals(1, ticksUntil(State.IDLE));
            BillingClient.dropConnection();
            ticksUntil(State.INIT);
            assertEquals(increment, get("mReconnectTimerIncrement"));
        }
    }

    @Test
    public void stateTimeoutReconnectsAndBillingUnavailableStaysFinal() {
        InAppMaster.init(launch(), null, SKUS, SKUS.subList(0, 2), recorder);
        shadowOf(getMainLooper()).idle();
        // These ticks do not idle the main looper, unlike tick(), so nothing posted there,
        // including the SKU details answer, gets to run.
        InAppMaster.tickEach330Millis(); // connected: SKU details asked, their answer held back
        for (int i = 0; i < 120; i++)
            InAppMaster.tickEach330Millis();
        // 121 ticks of 330 ms, about 40 s, are still within the state's time limit; the next tick
        // exceeds it.
        assertEquals(State.QUERY_SKUS, state());
        InAppMaster.tickEach330Millis();
        assertTrue(log().contains("State QUERY_SKUS timed out! Reconnecting!"));
        BillingClient.setupResponseCode = BillingResponseCode.BILLING_UNAVAILABLE;
        // The reconnect countdown takes 4 ticks to reach INIT, and setup then fails with
        // BILLING_UNAVAILABLE one tick later.
        assertEquals(4, ticksUntil(State.INIT));
        assertEquals(1, ticksUntil(State.UNAVAILABLE));
        BillingClient.setupResponseCode = BillingResponseCode.OK;
        // Setup would now succeed, yet 20 more ticks leave UNAVAILABLE in place, and no SKU or
        // item callback was ever made.
        for (int i = 0; i < 20; i++)
            tick();
        assertEquals(State.UNAVAILABLE, state());
        assertEquals("", calls.toString());
    }

    @Test
    public void purchaseFlowResults() {
        start(publicKey());
        // mSingle is the billing listener itself, so onPurchasesUpdated can be called directly
        // with any result.
        InAppMaster listener = (InAppMaster) get("mSingle");
        // bought: the verified purchase is granted
        InAppMaster.buy("remove_ads");
        // One tick moves the buy into the purchase flow before its result is delivered; the tick
        // after the result processes it.
        InAppMaster.tickEach330Millis();
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                Arrays.asList(signed("{\"productId\":\"remove_ads\",\"purchaseToken\":\"flow0\"}")));
        InAppMaster.tickEach330Millis();
        assertTrue(calls.toString().endsWith("onItem(remove_ads, 1)\n"));
        assertEquals(State.IDLE, state());
        // item unavailable: said, back to IDLE
        InAppMaster.buy("hintpackage_1");
        InAppMaster.tickEach330Millis();
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE), null);
        InAppMaster.tickEach330Millis();
        assertEquals("Item is not available!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(State.IDLE, state());
        // any other error: reconnect
        InAppMaster.buy("hintpackage_1");
        InAppMaster.tickEach330Millis();
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ERROR), null);
        InAppMaster.tickEach330Millis();
        // An ERROR result takes two ticks to end in DISCONNECTED, the start of a reconnect.
        InAppMaster.tickEach330Millis();
        assertEquals(State.DISCONNECTED, state());
    }

    @Test
    public void pendingPurchaseIsNotGrantedAndFailedConsumeKeepsItsToken() throws Exception {
        // purchaseState 2 is PENDING, so this purchase must be neither granted nor acknowledged.
        Purchase pending = signed("{\"productId\":\"remove_ads\",\"purchaseToken\":\"pend0\",\"purchaseState\":2}");
        Purchase hint = signed("{\"productId\":\"hintpackage_1\",\"purchaseToken\":\"fail0\"}");
        BillingClient.heldPurchases.addAll(Arrays.asList(pending, hint));
        GameActivity activity = launch();
        InAppMaster.init(activity, publicKey(), SKUS, SKUS.subList(0, 2), recorder);
        ticksUntil(State.QUERY_PURCHASES);
        BillingClient.heldPurchases.remove(hint); // gone before its consume: ITEM_NOT_OWNED
        // Two ticks from QUERY_PURCHASES to CONSUME, then one more to IDLE, with the consume
        // answered by response code 8, ITEM_NOT_OWNED.
        assertEquals(2, ticksUntil(State.CONSUME));
        assertEquals(1, ticksUntil(State.IDLE));
        assertTrue(log().contains("onConsumeResponse: responseCode=8"));
        // The item is granted even though its consume then fails.
        assertTrue(calls.toString().contains("onItem(hintpackage_1, 1)"));
        assertFalse(calls.toString().contains("onItem(remove_ads"));
        assertFalse(pending.isAcknowledged());
        // The token is saved asynchronously, so the loop polls for up to about 2 s, 200 rounds of
        // 10 ms, before the final check.
        for (int i = 0; i < 200 && !toConsume(activity).contains("fail0"); i++)
            Thread.sleep(10);
        assertTrue(toConsume(activity).contains("fail0"));
    }

    private static Set<String> toConsume(GameActivity activity) {
        // Pending consume tokens live as a string set under to_consume in the activity's private
        // preferences; a missing set reads as empty.
        return activity.getPreferences(Context.MODE_PRIVATE).getStringSet("to_consume", new HashSet<>());
    }

    /** The game launched, with InAppMaster started again with this key and the recorder, and connected **/
    private void start(String key) {
        InAppMaster.init(launch(), key, SKUS, SKUS.subList(0, 2), recorder);
        ticksUntil(State.IDLE);
        // Callbacks made while starting are cleared, so each check sees only its own calls.
        calls.setLength(0);
    }

    private static void tick() {
        InAppMaster.tickEach330Millis();
        // Idling the main looper runs whatever the tick posted there, such as billing answers.
        shadowOf(getMainLooper()).idle();
    }

    private static int ticksUntil(State state) {
        // At most 1000 ticks; the number returned is the tick count on which the state was
        // reached, which several tests assert exactly.
        for (int n = 1; n <= 1000; n++) {
            tick();
            if (state() == state)
                return n;
        }
        throw new AssertionError("never reached " + state);
    }

    private static State state() {
        return (State) get("mState");
    }

    /**
     * All the fields read this way are static, so they are fetched with a null instance.
     */
    private static Object get(String field) {
        try {
            Field f = InAppMaster.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static GameActivity launch() {
        try {
            return GameLauncher.launch();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void framesUntil(BooleanSupplier done) {
        try {
            // Runs up to 600 game frames, stopping as soon as done holds; the final assert fails
            // the test if it never did.
            for (int i = 0; i < 600 && !done.getAsBoolean(); i++)
                GameLauncher.frame();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String game() {
        // The native log view text, where what reached the game is recorded.
        return JNILib.get_log_view_text();
    }

    private static String log() {
        // Joins every message Robolectric captured from android.util.Log, one per line.
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            text.append(item.msg).append('\n');
        return text.toString();
    }

    private static String publicKey() {
        // The X.509 encoding of the public key in base64, the form Security.verifyPurchase
        // decodes.
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /**
     * Signs the UTF-8 bytes of the JSON with SHA1withRSA, the same scheme verifyPurchase checks.
     */
    private static Purchase signed(String json) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            return purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Purchase purchase(String json, String signature) {
        try {
            return new Purchase(json, signature);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
