package com.quametro.util.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.Map;

/**
 * An interface listener for any changes to billing update such as purchase, error and service availability
 */

public interface BillingUpdatesListener {
    /**
     * call this when a purchase is complete
     *
     * @param purchase the purchase information for which the service was made
     */
    void onPurchased(Purchase purchase);

    /**
     * call this method once you are done with configuring the billing manager and services
     * also do it only when the billing service is connected
     */

    void onPurchaseReady(Map<String, SkuDetails> skuDetailsMap
    );

    /**
     * call this method once service is started
     */
    void onServiceStarted();

    /**
     * call this method when there is a purchase error might be user generated such as
     * cancelling a purchase or google generated such as no internet and service error
     *
     * @param error_message the error or cause of failure
     */
    void onBillingError(String error_message);
}
