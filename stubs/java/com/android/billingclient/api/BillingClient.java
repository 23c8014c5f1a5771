/*
 * Imitates the Play Billing client with fixed answers posted to the main looper; unlike the
 * library, launchBillingFlow opens no purchase screen and, when connected, always reports
 * USER_CANCELED to the purchases listener.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Billing's BillingClient (not the real library). It answers unpaid: the
 * connection succeeds, SKU details come from a small catalog, the purchases query returns the
 * held purchases (none unless a test adds some), every purchase flow is cancelled by the user,
 * and consume/acknowledge answer OK only for held purchases. Listeners run on the main looper.
 */
public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    /** Stand-in setting for tests only: purchases the user holds (none: unpaid). */
    public static final List<Purchase> heldPurchases = new ArrayList<>();
    /** Stand-in setting for tests only: the code startConnection answers (e.g. BILLING_UNAVAILABLE). */
    public static int setupResponseCode = BillingResponseCode.OK;
    private static BillingClient current;

    private static final String[] CATALOG = {
        "{\"productId\":\"hintpackage_0\",\"type\":\"inapp\",\"title\":\"Hint package\",\"price\":\"$0.99\"}",
        "{\"productId\":\"hintpackage_1\",\"type\":\"inapp\",\"title\":\"Big hint package\",\"price\":\"$2.99\"}",
        "{\"productId\":\"remove_ads\",\"type\":\"inapp\",\"title\":\"Remove ads\",\"price\":\"$1.99\"}",
    };

    private final PurchasesUpdatedListener purchasesListener;
    private BillingClientStateListener stateListener;
    private int state = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) { purchasesListener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() { return this; }

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        /**
         * A missing listener or a skipped enablePendingPurchases is accepted here, while the
         * library's builder throws IllegalArgumentException for either.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }

    /** Stand-in hook for tests only: the last started client loses its service at once; onBillingServiceDisconnected is posted. */
    public static void dropConnection() {
        final BillingClient client = current;
        client.state = ConnectionState.DISCONNECTED;
        client.post(client.stateListener::onBillingServiceDisconnected);
    }

    public void startConnection(final BillingClientStateListener listener) {
        current = this;
        stateListener = listener;
        state = ConnectionState.CONNECTING;
        final int code = setupResponseCode;
        post(() -> {
            state = code == BillingResponseCode.OK ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
            listener.onBillingSetupFinished(new BillingResult(code));
        });
    }

    public void endConnection() { state = ConnectionState.CLOSED; }

    public boolean isReady() { return state == ConnectionState.CONNECTED; }

    public int getConnectionState() { return state; }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final int code = answer(BillingResponseCode.OK);
        final List<SkuDetails> list = new ArrayList<>();
        for (String json : CATALOG) {
            try {
                SkuDetails details = new SkuDetails(json);
                if (code == BillingResponseCode.OK && params.skus.contains(details.getSku())) list.add(details);
            } catch (JSONException e) { throw new IllegalStateException(e); }
        }
        post(() -> listener.onSkuDetailsResponse(new BillingResult(code), list));
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final int code = answer(BillingResponseCode.OK);
        final List<Purchase> list = code == BillingResponseCode.OK ? new ArrayList<>(heldPurchases) : new ArrayList<Purchase>();
        post(() -> listener.onQueryPurchasesResponse(new BillingResult(code), list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = answer(BillingResponseCode.OK);
        if (code == BillingResponseCode.OK)
            post(() -> purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(code);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        Purchase purchase = held(params.purchaseToken);
        final int code = answer(purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK);
        if (code == BillingResponseCode.OK) heldPurchases.remove(purchase);
        post(() -> listener.onConsumeResponse(new BillingResult(code), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = held(params.purchaseToken);
        final int code = answer(purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK);
        if (code == BillingResponseCode.OK) purchase.acknowledged = true;
        post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }

    private static Purchase held(String token) {
        for (Purchase purchase : heldPurchases)
            if (purchase.getPurchaseToken().equals(token)) return purchase;
        return null;
    }

    private int answer(int code) { return isReady() ? code : BillingResponseCode.SERVICE_DISCONNECTED; }

    /** Runs on the main looper unless this client has been ended by then. */
    private void post(final Runnable r) {
        new Handler(Looper.getMainLooper()).post(() -> { if (state != ConnectionState.CLOSED) r.run(); });
    }
}
