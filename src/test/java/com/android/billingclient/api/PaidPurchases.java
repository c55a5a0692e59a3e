package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Test-only: puts a bought item into the billing stand-in (whose owned list only tests may fill), and empties it again. */
public final class PaidPurchases {

    private PaidPurchases() {
    }

    public static Purchase buy(String sku, String token) throws JSONException {
        JSONObject order = new JSONObject().put("productId", sku).put("purchaseToken", token).put("purchaseState", 0);
        Purchase purchase = new Purchase(order.toString(), "test-signature");
        BillingClient.owned.add(purchase);
        return purchase;
    }

    public static void clear() {
        BillingClient.owned.clear();
    }
}
