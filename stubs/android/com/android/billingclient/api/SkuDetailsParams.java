// Stand-in for the Play Billing library (2.x/3.x API as the app calls it): always answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    private final List<String> skus;
    private final String type;
    SkuDetailsParams(List<String> skus, String type) { this.skus = skus; this.type = type; }
    public List<String> getSkusList() { return skus; }
    public String getSkuType() { return type; }
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private List<String> skus;
        private String type;
        public Builder setSkusList(List<String> skus) { this.skus = skus; return this; }
        public Builder setType(String type) { this.type = type; return this; }
        public SkuDetailsParams build() { return new SkuDetailsParams(skus, type); }
    }
}
