// Stand-in for the Play Billing library (2.x/3.x API as the app calls it): always answers unpaid.
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return signature; }
    public String getSku() { return json.optString("productId"); }
    /**
     * Reads only the purchaseToken key, unlike Play Billing, which reads a token key first and
     * falls back to purchaseToken.
     */
    public String getPurchaseToken() { return json.optString("purchaseToken"); }
    /** 1 = purchased, 2 = pending (4 in the order JSON). */
    public int getPurchaseState() { return json.optInt("purchaseState") == 4 ? 2 : 1; }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchases;
        PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }
        public BillingResult getBillingResult() { return billingResult; }
        public int getResponseCode() { return billingResult.getResponseCode(); }
        public List<Purchase> getPurchasesList() { return purchases; }
    }
}
