// Stand-in for the Play Billing library (2.x/3.x API as the app calls it): always answers unpaid.
package com.android.billingclient.api;

public class ConsumeParams {
    private final String purchaseToken;
    ConsumeParams(String purchaseToken) { this.purchaseToken = purchaseToken; }
    public String getPurchaseToken() { return purchaseToken; }
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private String purchaseToken;
        public Builder setPurchaseToken(String purchaseToken) { this.purchaseToken = purchaseToken; return this; }
        public ConsumeParams build() { return new ConsumeParams(purchaseToken); }
    }
}
