package com.quametro.util.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.quametro.R;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to
 * it through BillingClient and caches temporary states/data if needed
 */

public class BillingManager implements PurchasesUpdatedListener {
    public static final String TAG = "com.quametro.util.billing.BillingManager";

    public final List<Purchase> myPurchasesResultList = new ArrayList<>();
    public List<Purchase> billingPurchaseDetailsList = new ArrayList<>();
    public List<BillingSkuDetails> billingSkuDetailsList = new ArrayList<>();

    public Context context;

    /**
     * Listener to the updates that happen when purchase flow is in progress.
     */
    public BillingUpdatesListener billingUpdatesListener;

    public BillingClient myBillingClient;
    public boolean isServiceConnected;
    public Set<String> tokensToBeConsumed;

    /**
     * Creates and starts a connection ot Play Billing Service
     *
     * @param context: the application context
     * @param billingUpdatesListener: a listener to billing updates
     */
    public BillingManager(Context context, final BillingUpdatesListener billingUpdatesListener) {
        this.context = context;
        Log.d(TAG, "Creating Billing client.");
        BillingClient.Builder b2a = BillingClient.newBuilder(context);
        b2a.enablePendingPurchases();
        b2a.setListener(this);
        myBillingClient = b2a.build();

        this.billingUpdatesListener = billingUpdatesListener;

        connectToPlayBillingService();
    }

    /**
     * call this to acknowledge non consumable items such as pro upgrade etc
     *
     * @param purchase : the purchase object
     * @param listener : the listener for acknowledge response
     */
    public void acknowledgeNonConsumablePurchasesAsync(final Purchase purchase,
                                                       final AcknowledgePurchaseResponseListener listener) {
        executeServiceRequest(() -> {
            AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
            builder.setPurchaseToken(purchase.getPurchaseToken());
            AcknowledgePurchaseParams params = builder.build();
            myBillingClient.acknowledgePurchase(params, listener);
        });
    }

    /**
     * this returns true if the device supports subscriptions; otherwise the error is reported
     * to the listener
     */

    public final boolean areSubscriptionsSupported() {
        if (myBillingClient == null) {
            Log.d(TAG, "Billing client was null and quitting");
            return false;
        }
        BillingResult billingResult =
                myBillingClient.isFeatureSupported("subscriptions");
        if (billingResult.getResponseCode() != 0) {
            Log.d(TAG, "areSubscriptionsSupported() got an error response: "
                    + billingResult.getResponseCode());
            billingUpdatesListener.onBillingError(context.getString(R.string.string_err_subscription_not_supported));
        }

        return billingResult.getResponseCode() == 0;
    }

    /**
     * Starts up pro connection to the Play Store service. This method is automatically invoked when
     * this class is instantiated
     */

    public final void connectToPlayBillingService() {
        Log.d(TAG, "connectToPlayBillingService");
        if (!myBillingClient.isReady()) {
            startServiceConnection(() -> {
                Log.d(TAG, "Setup successful. Querying inventory.");
                queryPurchasesAsync();
            });
        }
    }

    /**
     * call this to terminate billing client processes
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");
        if (myBillingClient != null && myBillingClient.isReady()) {
            myBillingClient.endConnection();
            myBillingClient = null;
        }
    }

    /**
     * call this to start the service connection and update the items
     *
     * @param runnable: the function to execute
     */
    public final void executeServiceRequest(Runnable runnable) {
        if (isServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    /**
     * call this method with the sku information to get the Purchase object in response
     *
     * @param skuItem: this keyword is of the item you passed to query skuDetails
     * @return the produced purchase json response. may be of type SkuDetails or Purchase depending on
     * what you passed to query sku details for
     */
    public Purchase getPurchase(String skuItem) {
        if (billingPurchaseDetailsList.size() == 0)
            return null;

        String sku;
        for (Purchase details : billingPurchaseDetailsList) {
            sku = details.getSku();
            if (sku.equals(skuItem))
                return details;
        }
        return null;
    }

    /**
     * call this method with the sku information to get the details in response
     *
     * @param skuItem: this keyword is of the item you passed to query skuDetails
     * @return the produced sku json response. may be of type SkuDetails or Purchase depending on
     * what you passed to query sku details for
     */
    public SkuDetails getSkuDetail(String skuItem) {
        if (billingSkuDetailsList.size() == 0)
            return null;

        String sku;
        for (BillingSkuDetails details : billingSkuDetailsList) {
            sku = details.skuID;
            if (sku.equals(skuItem))
                try {
                    return new SkuDetails(details.originalJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
        return null;
    }

    /**
     * call this function to initiate the consumable purchases
     *
     * @param purchase : the purchase of the item to be consumed
     * @param listener : the listener for consume response
     */
    public void handleConsumablePurchasesAsync(final Purchase purchase, final ConsumeResponseListener listener) {
        if (tokensToBeConsumed == null) {
            tokensToBeConsumed = new HashSet<>();
        } else if (tokensToBeConsumed.contains(purchase.getPurchaseToken())) {
            Log.d(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        tokensToBeConsumed.add(purchase.getPurchaseToken());
        // Creating a runnable from the request to use it inside our connection retry policy below
        executeServiceRequest(() -> {
            // Consume the purchase async
            ConsumeParams.Builder params = ConsumeParams.newBuilder();
            params.setPurchaseToken(purchase.getPurchaseToken());
            ConsumeParams h2 = params.build();

            myBillingClient.consumeAsync(h2, listener);
        });
    }

    /**
     * records a purchased item in the current purchase results list
     *
     * @param purchase : the purchase object
     */
    public final void handlePurchase(Purchase purchase) {
        Log.d(TAG, "Got a purchase: " + purchase);
        myPurchasesResultList.add(purchase);
    }

    public void initiatePurchaseFlow(final Activity activity,
                                     final SkuDetails skuDetails) {
        // can use same logic for consumable and non consumable
        boolean supported = areSubscriptionsSupported();
        if (supported) {
            executeServiceRequest(() -> {
                Log.d(TAG, "Launching in-app purchase flow.");
                BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
                flowParams.setSkuDetails(skuDetails);
                BillingFlowParams params = flowParams.build();

                myBillingClient.launchBillingFlow(activity, params);
            });
        }
    }

    public final void logErrorType(BillingResult responseCode) {
        switch (responseCode.getResponseCode()) {
            case -3:
                Log.d(TAG, "Billing service timeout occurred");
                billingUpdatesListener.onBillingError("Billing service timeout occurred");
                break;
            case -2:
                Log.d(TAG, "Billing feature is not supported on your device");
                billingUpdatesListener.onBillingError("Billing feature is not supported on your device");
                break;
            case -1:
                billingUpdatesListener.onBillingError(context.getString(R.string.string_err_service_disconnected));
                connectToPlayBillingService();
                break;
            case 0:
                Log.d(TAG, "Setup successful!");
                billingUpdatesListener.onServiceStarted();
                break;
            case 1:
                Log.d(TAG, "User has cancelled Purchase!");
                billingUpdatesListener.onBillingError("User has cancelled Purchase!");
                break;
            case 3:
            case 5:
                Log.d(TAG, "Billing unavailable. Make sure your Google Play app is setup correctly");
                billingUpdatesListener.onBillingError("Billing unavailable. Make sure your Google Play app is setup correctly");
                break;
            case 2:
                billingUpdatesListener.onBillingError(context.getString(R.string.string_err_no_internet));
                break;
            case 4:
                Log.d(TAG, "Product is not available for purchase");
                billingUpdatesListener.onBillingError("Product is not available for purchase");
                break;
            case 6:
                Log.d(TAG, "fatal error during API action");
                billingUpdatesListener.onBillingError(context.getString(R.string.string_failed));
                break;
            case 7:
                Log.d(TAG, "Failure to purchase since item is already owned");
                queryPurchasesAsync();
                break;
            case 8:
                Log.d(TAG, "Failure to consume since item is not owned");
                billingUpdatesListener.onBillingError("Failure to consume since item is not owned");
                break;
            default:
                Log.d(TAG, "Billing unavailable. Please check your device");
                billingUpdatesListener.onBillingError("Billing unavailable. Please check your device");
                break;
        }
    }

    /**
     * Handler to billing updates
     */

    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {

        Log.d(TAG, "onPurchasesUpdate() responseCode: " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            processPurchases(purchases);

            for (Purchase purchase : purchases) {
                // 1 = purchased
                if (purchase.getPurchaseState() == 1)
                    billingUpdatesListener.onPurchased(purchase);
            }
        } else {
            logErrorType(billingResult);
        }
    }

    public final void processPurchases(List<Purchase> purchases) {

        if (purchases.size() > 0)
            Log.d(TAG, "purchase list size: " + purchases.size());

        for (Purchase purchase : purchases) {
            // 1 = purchased, 2 = pending
            if (purchase.getPurchaseState() == 1)
                handlePurchase(purchase);
            else if (purchase.getPurchaseState() == 2)
                Log.d(TAG, "Received a pending purchase of SKU: " + purchase.getSku());
        }

        storePurchaseResultsLocally(myPurchasesResultList);
    }

    /**
     * Call this to query all the required purchases and update accordingly
     */
    public final void queryPurchasesAsync() {

        executeServiceRequest(() -> {
            myPurchasesResultList.clear();
            Purchase.PurchasesResult resp =
                    myBillingClient.queryPurchases("inapp");

            List<Purchase> jList = new ArrayList<>();

            List<Purchase> iapList = resp.getPurchasesList();
            if (iapList != null && iapList.size() > 0)
                jList.addAll(iapList);

            if (areSubscriptionsSupported()) {
                Purchase.PurchasesResult subscriptionResult =
                        myBillingClient.queryPurchases("subs");

                List<Purchase> subList = subscriptionResult.getPurchasesList();
                if (subList != null && subList.size() > 0)
                    jList.addAll(subList);
            }
            processPurchases(jList);
        });
    }

    /**
     * call this method once you are done with configuring the billing manager and services
     * also do it only when the billing service is connected
     */

    public void querySkuDetails(final List<String> items, String type) {
        final Map<String, SkuDetails> skuDetailsResult = new HashMap<>();
        //query the items here
        SkuDetailsParams.Builder params =
                SkuDetailsParams.newBuilder();
        params.setSkusList(items);
        params.setType(type);
        querySkuDetailsAsync(skuDetailsResult, params, type, () -> billingUpdatesListener.onPurchaseReady(skuDetailsResult));
    }


    /**
     * call this to query from google play asynchronously and update the items locally for later reuse
     *
     * @param itemType   :  the type of item (iap or subs)
     * @param listener : the runnable to be passed on completion
     */
    public final void querySkuDetailsAsync(final Map<String, SkuDetails> map,
                                           final SkuDetailsParams.Builder builder,
                                           final String itemType,
                                           final Runnable listener) {
        executeServiceRequest(() -> myBillingClient.querySkuDetailsAsync(builder.build(),
                (billingResult, skuDetailsList) -> {
                    if (billingResult.getResponseCode() != 0) {
                        Log.d(TAG, "Unsuccessful query for type: "
                                + itemType + ". Error code: " + billingResult.getResponseCode());
                    } else if (skuDetailsList != null
                            && skuDetailsList.size() > 0) {
                        for (SkuDetails details :
                                skuDetailsList) {
                            map.put(details.getSku(), details);
                        }
                    }

                    if (map.size() == 0) {
                        Log.d(TAG, "sku error: " + context.getString(R.string.string_err_no_sku));
                    } else {
                        Log.d(TAG, "storing sku list locally");
                        storeSkuDetailsLocally(map);
                    }

                    if (listener != null) {
                        listener.run();
                    }
                }));
    }

    /**
     * call this to initiate a new connection to the google play
     *
     * @param executeOnSuccess : the runnable to e executed on connection completion
     */
    public final void startServiceConnection(
            final Runnable executeOnSuccess) {
        myBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished");

                if (billingResult.getResponseCode() == 0) {
                    isServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }

                logErrorType(billingResult);
            }

            @Override
            public void onBillingServiceDisconnected() {
                isServiceConnected = false;
            }
        });
    }

    /**
     * This stores the purchase results locally for later reuse
     *
     * @param purchaseList: the list of purchases
     */
    public final void storePurchaseResultsLocally(List<Purchase> purchaseList) {
        billingPurchaseDetailsList.addAll(purchaseList);
    }

    /**
     * This stores the sku detials locally for later reuse
     *
     * @param map: the map of sku and response
     */
    public final void storeSkuDetailsLocally(final Map<String, SkuDetails> map) {
        for (String s :
                map.keySet()) {
            SkuDetails details = map.get(s);

            if (details != null) {
                BillingSkuDetails billingSkuDetails = new BillingSkuDetails();
                billingSkuDetails.skuID = details.getSku();
                details.getType().equals("subs");
                details.getPrice();
                billingSkuDetails.originalJson = details.getOriginalJson();
                billingSkuDetailsList.add(billingSkuDetails);
            }
        }
    }
}
