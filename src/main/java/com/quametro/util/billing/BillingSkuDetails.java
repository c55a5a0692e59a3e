package com.quametro.util.billing;

/**
 * This model holds the skuid and its characteristics
 * will be used to show the purchase page
 */
public class BillingSkuDetails {
    public BillingSkuDetails() {
    }

    public String skuID = "";
    public String originalJson = "";
}
