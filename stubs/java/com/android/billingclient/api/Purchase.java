/*
 * Parses the JSON once in the constructor and answers each getter from it; the acknowledged flag
 * alone is copied out into a field package code can change.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for Play Billing's Purchase (not the real library). Reads its JSON: "productId" (or a
 * "productIds" array), "purchaseToken", "purchaseState" (0 purchased, the default; 2 pending;
 * anything else unspecified), "quantity" (default 1) and "acknowledged".
 */
public class Purchase {
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;
    boolean acknowledged;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        originalJson = jsonPurchaseInfo;
        this.signature = signature;
        json = new JSONObject(jsonPurchaseInfo);
        acknowledged = json.optBoolean("acknowledged");
    }

    public String getOriginalJson() { return originalJson; }

    public String getSignature() { return signature; }

    public String getPurchaseToken() { return json.optString("purchaseToken"); }

    public int getQuantity() { return json.optInt("quantity", 1); }

    public boolean isAcknowledged() { return acknowledged; }

    public int getPurchaseState() {
        switch (json.optInt("purchaseState")) {
            case 0: return PurchaseState.PURCHASED;
            case 2: return PurchaseState.PENDING;
            default: return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids == null) skus.add(json.optString("productId"));
        else for (int i = 0; i < ids.length(); i++) skus.add(ids.optString(i));
        return skus;
    }
}
