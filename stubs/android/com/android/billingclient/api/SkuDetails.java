// Stand-in for the Play Billing library (2.x/3.x API as the app calls it): always answers unpaid.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        originalJson = jsonSkuDetails;
        json = new JSONObject(jsonSkuDetails);
    }

    public String getOriginalJson() { return originalJson; }
    public String getSku() { return json.optString("productId"); }
    public String getType() { return json.optString("type"); }
    public String getPrice() { return json.optString("price"); }
    public long getPriceAmountMicros() { return json.optLong("price_amount_micros"); }
}
