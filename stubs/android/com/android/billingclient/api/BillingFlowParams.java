// Stand-in for the Play Billing library (2.x/3.x API as the app calls it): always answers unpaid.
package com.android.billingclient.api;

public class BillingFlowParams {
    private final SkuDetails skuDetails;
    BillingFlowParams(SkuDetails skuDetails) { this.skuDetails = skuDetails; }
    public SkuDetails getSkuDetails() { return skuDetails; }
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private SkuDetails skuDetails;
        public Builder setSkuDetails(SkuDetails skuDetails) { this.skuDetails = skuDetails; return this; }
        public BillingFlowParams build() { return new BillingFlowParams(skuDetails); }
    }
}
