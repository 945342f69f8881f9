/*
 * Bridges the Android billing client library to a Unity game object. Each operation (connect, load
 * product details, buy, consume, list owned purchases) runs against one BillingClient and reports
 * its outcome by sending a named message to the "GooglePlayNativeStore" object. Every request
 * after initialize passes through executeBillingRequest, which runs it at once when the service is
 * marked connected, or first starts a connection and then either runs it or calls its
 * onConnectionError. Outcomes that carry data store an EventArgs under a fresh random id in
 * eventArgs and send that id as the message argument, so the details can be read back with
 * getEventArgs. Product details and owned purchases accumulate in the skus and purchases maps.
 */
package com.calvolia.sdk.googleplaystore;

import android.support.annotation.Nullable;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class GooglePlayNativeStore {

    /**
     * Created lazily by getInstance and cleared by destroy, so the next getInstance after destroy
     * builds a fresh store with empty maps and no billing client.
     */
    private static GooglePlayNativeStore instance;

    private final static String TAG = "GooglePlayNativeStore";
    /**
     * Name of the Unity game object that receives every message; each UNITY_* constant below names
     * the method called on it.
     */
    private final static String UNITY_GAME_OBJECT = "GooglePlayNativeStore";

    private static final String UNITY_ON_INITIALIZE_SUCCEEDED = "OnInitializeSucceeded";
    private static final String UNITY_ON_INITIALIZE_FAILED = "OnInitializeFailed";

    private static final String UNITY_ON_QUERY_INVENTORY_SUCCEEDED = "OnQueryInventorySucceeded";
    private static final String UNITY_ON_QUERY_INVENTORY_FAILED = "OnQueryInventoryFailed";

    private static final String UNITY_ON_PURCHASE_SUCCEEDED = "OnPurchaseSucceeded";
    private static final String UNITY_ON_PURCHASE_FAILED = "OnPurchaseFailed";
    private static final String UNITY_ON_PURCHASE_CANCELLED = "OnPurchaseCancelled";
    private static final String UNITY_ON_PURCHASE_OWNED = "OnPurchaseOwned";

    private static final String UNITY_ON_CONSUME_SUCCEEDED = "OnConsumeSucceeded";
    private static final String UNITY_ON_CONSUME_FAILED = "OnConsumeFailed";

    private static final String UNITY_ON_QUERY_PURCHASES_SUCCEEDED
            = "OnQueryPurchasesSucceeded";
    private static final String UNITY_ON_QUERY_PURCHASES_FAILED
            = "OnQueryPurchasesFailed";

    private static final String UNITY_ON_INITIAL_QUERY_PURCHASES_SUCCEEDED
            = "OnInitialQueryPurchasesSucceeded";
    private static final String UNITY_ON_INITIAL_QUERY_PURCHASES_FAILED
            = "OnInitialQueryPurchasesFailed";

    /**
     * Log labels for billing response codes, indexed by code + 2: the first entry is for -2 and
     * the last for 8, so OK (0) reads index 2. A code outside -2..8 would index outside the array
     * and throw when it is logged.
     */
    private static final String[] RESPONSE_CODES = {"FEATURE_NOT_SUPPORTED", "SERVICE_DISCONNECTED",
            "OK", "USER_CANCELED", "SERVICE_UNAVAILABLE", "BILLING_UNAVAILABLE", "ITEM_UNAVAILABLE",
            "DEVELOPER_ERROR", "ERROR", "ITEM_ALREADY_OWNED", "ITEM_NOT_OWNED"};

    private BillingClient billingClient;
    /**
     * Set true only when connection setup reports OK and false when the service disconnects;
     * executeBillingRequest reads it to decide whether to connect before running a request.
     */
    private boolean billingServiceConnected;
    /**
     * Product whose purchase flow is open: set just before the flow launches and cleared when
     * onPurchasesUpdated finishes, so a result that arrives without a purchase list can still be
     * attributed to a product.
     */
    private String currentlyProcessedSku;

    /**
     * Product details from successful inventory queries, keyed by product id; a later query
     * replaces entries with the same id and leaves the others in place.
     */
    private final Map<String, ProductInfo> skus = new HashMap<>();
    /**
     * Owned purchases from purchase queries, keyed by purchase token, so a purchase reported by
     * two queries keeps a single entry.
     */
    private final Map<String, PurchaseSucceededEventArgs> purchases = new HashMap<>();
    /**
     * Event details keyed by the random request id that was sent as the argument of the matching
     * Unity message.
     */
    private final Map<String, EventArgs> eventArgs = new HashMap<>();

    private GooglePlayNativeStore() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized GooglePlayNativeStore getInstance() {
        if (instance == null) {
            instance = new GooglePlayNativeStore();
        }
        return instance;
    }

    /**
     * Creates the billing client and connects to the billing service.
     */
    private void initialize() {
        Log.d(TAG, "initialize");

        // initialize must run before any other request, because billingClient is only created
        // here; the listener attached here receives the result of every purchase flow.
        billingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
                .setListener(mPurchasesUpdatedListener).build();

        // Connects directly rather than through executeBillingRequest because a new client has no
        // connection yet; setup success or failure maps to the two initialize messages.
        startBillingServiceConnection(new BillingRunnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_INITIALIZE_SUCCEEDED, "");
            }

            @Override
            public void onConnectionError() {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_INITIALIZE_FAILED, "");
            }
        });
    }

    private void destroy() {
        Log.d(TAG, "destroy");

        // Ends the connection; dropping the instance also discards the cached products, purchases
        // and event details held by it.
        billingClient.endConnection();
        instance = null;
    }

    private void queryInventory(final String[] skus) {
        Log.d(TAG, "querySkuDetails");

        executeBillingRequest(new BillingRunnable() {
            @Override
            public void run() {
                // Only in-app product types are queried; results arrive later in
                // mSkuDetailsListener, which fills skus and sends the inventory message.
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setType(BillingClient.SkuType.INAPP)
                        .setSkusList(Arrays.asList(skus)).build();

                billingClient.querySkuDetailsAsync(params, mSkuDetailsListener);
            }

            @Override
            public void onConnectionError() {
                // A connection failure is reported with the same message as a failed details
                // response, with an empty argument.
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT,
                        UNITY_ON_QUERY_INVENTORY_FAILED, "");
            }
        });
    }

    private void purchase(final String productId) {
        Log.d(TAG, "purchase");

        executeBillingRequest(new BillingRunnable() {
            @Override
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setSku(productId)
                        .setType(BillingClient.SkuType.INAPP)
                        .build();

                // Set before launching so that onPurchasesUpdated, which may report without a
                // purchase list, knows which product the result belongs to.
                currentlyProcessedSku = productId;
                billingClient.launchBillingFlow(UnityPlayer.currentActivity, params);
            }

            @Override
            public void onConnectionError() {

                // A connection failure never reaches onPurchasesUpdated and currentlyProcessedSku
                // is not set on this path, so the failure event names productId directly.
                final String requestId = UUID.randomUUID().toString();
                eventArgs.put(requestId, new PurchaseFailedEventArgs(productId));
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT,
                        UNITY_ON_PURCHASE_FAILED, requestId);
            }
        });
    }

    private void consume(final String productId, final String token) {
        Log.d(TAG, "consume");

        // A null or empty token means the caller does not have it, so it is looked up in the
        // purchase history first.
        if (token != null && !token.isEmpty()) {
            executeBillingRequest(new BillingRunnable() {
                @Override
                public void run() {
                    // ConsumeListener is given productId because the consume response carries only
                    // the token.
                    billingClient.consumeAsync(token, new ConsumeListener(productId));
                }

                @Override
                public void onConnectionError() {

                    final String requestId = UUID.randomUUID().toString();
                    // The restored flag comes from the cached purchase with this token and is
                    // false when no purchase with that token is cached.
                    boolean restored = purchases.containsKey(token) && purchases.get(token).restored;

                    eventArgs.put(requestId, new ConsumeEventArgs(productId, token, restored));
                    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT,
                            UNITY_ON_CONSUME_FAILED, requestId);
                }
            });
        } else {
            // fetchTokenAndConsume calls back into consume with the found token, so a successful
            // lookup ends in the token branch above.
            fetchTokenAndConsume(productId);
        }
    }

    /**
     * Looks up the purchase token of the product in the purchase history and consumes it.
     */
    private void fetchTokenAndConsume(final String productId) {
        Log.d(TAG, "fetchTokenAndConsume");

        executeBillingRequest(new BillingRunnable() {
            @Override
            public void run() {
                // The history listener picks the first purchase of this product and consumes it
                // with its token.
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,
                        new FetchTokenAndConsumePurchaseHistoryListener(productId));
            }

            @Override
            public void onConnectionError() {

                final String requestId = UUID.randomUUID().toString();
                // No token is known here, so the one-argument ConsumeEventArgs supplies an empty
                // token.
                eventArgs.put(requestId, new ConsumeEventArgs(productId));
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT,
                        UNITY_ON_CONSUME_FAILED, requestId);
            }
        });
    }

    private void queryPurchases() {
        Log.d(TAG, "queryPurchases");

        executeBillingRequest(new BillingRunnable() {
            @Override
            public void run() {
                // Reads owned purchases synchronously and passes them to a non-initial history
                // listener, so the ordinary query messages are sent instead of the Initial* ones.
                Purchase.PurchasesResult purchasesResult =
                        billingClient.queryPurchases(BillingClient.SkuType.INAPP);

                //The synchronous results are handled by the same listener as the purchase history query.
                new PurchaseHistoryResponseListener().
                        onPurchaseHistoryResponse(purchasesResult.getResponseCode(),
                                purchasesResult.getPurchasesList());
            }

            @Override
            public void onConnectionError() {

                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT,
                        UNITY_ON_QUERY_PURCHASES_FAILED, "");
            }
        });
    }

    private void initialQueryPurchases() {
        Log.d(TAG, "initialQueryPurchases");

        executeBillingRequest(new BillingRunnable() {
            @Override
            public void run() {
                // initial=true makes the listener send the Initial* messages; storing of purchases
                // is otherwise the same as in queryPurchases.
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,
                        new PurchaseHistoryResponseListener(true));
            }

            @Override
            public void onConnectionError() {

                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT,
                        UNITY_ON_INITIAL_QUERY_PURCHASES_FAILED, "");
            }
        });
    }

    private void startBillingServiceConnection(final BillingRunnable callback) {
        Log.d(TAG, "startBillingServiceConnection");

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                // The code is logged through RESPONSE_CODES at code + 2; for example
                // SERVICE_UNAVAILABLE (2) logs index 4.
                Log.d(TAG, "BillingClientStateListener::onBillingSetupFinished billingResponseCode: " + RESPONSE_CODES[billingResponseCode + 2]);

                // The flag is set only on OK; after a failed setup it stays false, so the next
                // request tries to connect again.
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    billingServiceConnected = true;

                    if (callback != null)
                        callback.run();
                } else if (callback != null)
                    callback.onConnectionError();
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "BillingClientStateListener::onBillingServiceDisconnected");

                // Nothing reconnects here; the next executeBillingRequest reconnects because the
                // flag is now false.
                billingServiceConnected = false;
            }
        });
    }

    private void executeBillingRequest(final BillingRunnable callback) {
        Log.d(TAG, "executeBillingRequest");

        // When not connected, the request runs from the setup callback once setup reports OK, or
        // gets onConnectionError otherwise.
        if (billingServiceConnected) {
            callback.run();
        } else {
            startBillingServiceConnection(callback);
        }
    }

    private List<ProductInfo> getInventory() {
        // Returns a new list so callers do not hold the map's live view; HashMap gives no
        // particular order.
        return new ArrayList<>(skus.values());
    }

    private List<PurchaseSucceededEventArgs> getPurchases() {
        return new ArrayList<>(purchases.values());
    }

    /**
     * Returns null for an unknown id; reading does not remove the entry, so the same details can
     * be fetched again.
     */
    private EventArgs getEventArgs(String requestId) {
        EventArgs result = null;
        try {
            result = eventArgs.get(requestId);
        } catch (Exception e) {
            //NO-OP
        }

        return result;
    }

    private boolean isOperationInProgress() {
        Log.d(TAG, "isOperationInProgress");

        // True while a purchase flow is pending or the client is not ready; false only when no
        // product is pending and the client is ready.
        return !(currentlyProcessedSku == null && billingClient.isReady());
    }

    /****************************************************************************
     * PurchasesUpdatedListener
     */
    private final PurchasesUpdatedListener mPurchasesUpdatedListener
            = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@BillingClient.BillingResponse int billingResponseCode,
                                       @Nullable List<Purchase> purchases) {

            Log.d(TAG, "PurchasesUpdatedListener::onPurchasesUpdated responseCode: " + RESPONSE_CODES[billingResponseCode + 2]);

            // With a purchase list, each purchase gets its own event; without one, a single event
            // is sent for currentlyProcessedSku.
            if (purchases != null && purchases.size() > 0) {
                switch (billingResponseCode) {
                    case BillingClient.BillingResponse.OK:
                        for (Purchase purchase : purchases) {

                            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                                Log.v(TAG, purchase.getOriginalJson());
                            }

                            // Each purchase gets its own id, so a list of two purchases sends two
                            // succeeded messages with different ids.
                            final String requestId = UUID.randomUUID().toString();
                            eventArgs.put(requestId, new PurchaseSucceededEventArgs(purchase));

                            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT,
                                    UNITY_ON_PURCHASE_SUCCEEDED, requestId);
                        }

                        break;

                    // Cancelled and already-owned results with a list are reported per purchase,
                    // using each purchase's own product id.
                    case BillingClient.BillingResponse.USER_CANCELED:
                        for (Purchase purchase : purchases) {

                            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                                Log.v(TAG, purchase.getOriginalJson());
                            }

                            final String requestId = UUID.randomUUID().toString();
                            eventArgs.put(requestId, new PurchaseFailedEventArgs(purchase.getSku()));

                            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT,
                                    UNITY_ON_PURCHASE_CANCELLED, requestId);
                        }

                        break;

                    case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                        for (Purchase purchase : purchases) {

                            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                                Log.v(TAG, purchase.getOriginalJson());
                            }

                            final String requestId = UUID.randomUUID().toString();
                            eventArgs.put(requestId, new PurchaseFailedEventArgs(purchase.getSku()));

                            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT,
                                    UNITY_ON_PURCHASE_OWNED, requestId);
                        }

                        break;

                    // Any other code, including errors, is reported to Unity as a failed purchase.
                    default:
                        for (Purchase purchase : purchases) {

                            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                                Log.v(TAG, purchase.getOriginalJson());
                            }

                            final String requestId = UUID.randomUUID().toString();
                            eventArgs.put(requestId, new PurchaseFailedEventArgs(purchase.getSku()));

                            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT,
                                    UNITY_ON_PURCHASE_FAILED, requestId);
                        }

                        break;
                }
            } else {
                // With no list, the product comes from currentlyProcessedSku; an OK response with
                // an empty list falls to the default branch and is reported as failed.
                final String requestId = UUID.randomUUID().toString();
                eventArgs.put(requestId, new PurchaseFailedEventArgs(currentlyProcessedSku));

                switch (billingResponseCode) {
                    case BillingClient.BillingResponse.USER_CANCELED:
                        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT,
                                UNITY_ON_PURCHASE_CANCELLED, requestId);

                        break;

                    case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT,
                                UNITY_ON_PURCHASE_OWNED, requestId);

                        break;

                    default:
                        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT,
                                UNITY_ON_PURCHASE_FAILED, requestId);

                        break;
                }
            }

            // Cleared after every response so that isOperationInProgress can return false and the
            // next purchase can set it again.
            currentlyProcessedSku = null;
        }
    };

    /************************************************************************************
     * SkuDetailsResponseListener
     */
    private final SkuDetailsResponseListener mSkuDetailsListener
            = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(@BillingClient.BillingResponse int billingResponseCode,
                                         List<SkuDetails> skuDetailsList) {

            Log.d(TAG, "SkuDetailsResponseListener::onSkuDetailsResponse responseCode: " + RESPONSE_CODES[billingResponseCode + 2]);

            // On OK each detail is stored or replaced by product id; products missing from this
            // response keep their earlier entries.
            if (billingResponseCode == BillingClient.BillingResponse.OK) {

                for (SkuDetails skuDetails : skuDetailsList) {
                    skus.put(skuDetails.getSku(), new ProductInfo(skuDetails));
                }

                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT,
                        UNITY_ON_QUERY_INVENTORY_SUCCEEDED, "");
            } else {

                // A failed response leaves previously loaded product details untouched.
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT,
                        UNITY_ON_QUERY_INVENTORY_FAILED, "");
            }
        }
    };

    /***************************************************************************************
     * FetchTokenAndConsumePurchaseHistoryListener
     */
    private class FetchTokenAndConsumePurchaseHistoryListener
            implements com.android.billingclient.api.PurchaseHistoryResponseListener {

        private final String sku;

        FetchTokenAndConsumePurchaseHistoryListener(String sku) {
            this.sku = sku;
        }

        @Override
        public void onPurchaseHistoryResponse(@BillingClient.BillingResponse int responseCode, List<Purchase> purchasesList) {

            Log.d(TAG, String.format("FetchTokenAndConsumePurchaseHistoryListener::onPurchaseHistoryResponse responseCode: %s sku: %s", RESPONSE_CODES[responseCode + 2], sku));

            // Fails the consume when the code is not OK or the history list is null or empty.
            if (responseCode == BillingClient.BillingResponse.OK
                    && purchasesList != null && !purchasesList.isEmpty()) {

                for (Purchase purchase : purchasesList) {

                    // Only the first purchase of the product counts; the return below skips any
                    // later entries for the same product.
                    if (purchase.getSku().equals(sku)) {

                        String token = purchase.getPurchaseToken();

                        if (token != null && !token.isEmpty()) {

                            // consume goes through executeBillingRequest again and reports through
                            // ConsumeListener.
                            consume(sku, token);
                        } else {

                            final String requestId = UUID.randomUUID().toString();
                            eventArgs.put(requestId, new ConsumeEventArgs(sku));
                            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT,
                                    UNITY_ON_CONSUME_FAILED, requestId);
                        }

                        return;
                    }
                }

                // Reached only when the history held no purchase of this product.
                final String requestId = UUID.randomUUID().toString();
                eventArgs.put(requestId, new ConsumeEventArgs(sku));
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT,
                        UNITY_ON_CONSUME_FAILED, requestId);
            } else {

                final String requestId = UUID.randomUUID().toString();
                eventArgs.put(requestId, new ConsumeEventArgs(sku));
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT,
                        UNITY_ON_CONSUME_FAILED, requestId);
            }
        }
    }

    /*********************************************************************************************
     * PurchaseHistoryResponseListener
     */
    private final class PurchaseHistoryResponseListener implements
            com.android.billingclient.api.PurchaseHistoryResponseListener {

        /**
         * Chooses between the Initial* message names and the ordinary purchase query message
         * names.
         */
        private boolean initial;

        PurchaseHistoryResponseListener() {
            this.initial = false;
        }

        PurchaseHistoryResponseListener(boolean initial) {
            this.initial = initial;
        }

        @Override
        public void onPurchaseHistoryResponse(@BillingClient.BillingResponse int resultCode,
                                              List<Purchase> purchasesList) {
            Log.d(TAG, "PurchaseHistoryResponseListener::onPurchaseHistoryResponse [async] responseCode: " + RESPONSE_CODES[resultCode + 2]);

            // On a non-OK code nothing is stored and only the failure message is sent.
            if (resultCode != BillingClient.BillingResponse.OK) {

                if (initial) {
                    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT,
                            UNITY_ON_INITIAL_QUERY_PURCHASES_FAILED, "");
                } else {

                    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT,
                            UNITY_ON_QUERY_PURCHASES_FAILED, "");
                }
                return;
            }

            // An empty list still counts as success, and entries already in purchases are kept.
            if (purchasesList.isEmpty()) {
                if (initial) {

                    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT,
                            UNITY_ON_INITIAL_QUERY_PURCHASES_SUCCEEDED, "");
                } else {

                    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT,
                            UNITY_ON_QUERY_PURCHASES_SUCCEEDED, "");
                }
                return;
            }

            for (Purchase purchase : purchasesList) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, purchase.getOriginalJson());
                }

                // Keyed by token, so a purchase seen again replaces its earlier entry rather than
                // being added twice.
                purchases.put(purchase.getPurchaseToken(), new PurchaseSucceededEventArgs(purchase));
            }

            if (initial) {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT,
                        UNITY_ON_INITIAL_QUERY_PURCHASES_SUCCEEDED, "");
            } else {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT,
                        UNITY_ON_QUERY_PURCHASES_SUCCEEDED, "");
            }
        }
    }

    /********************************************************************************************
     * ConsumeListener
     */
    private class ConsumeListener implements ConsumeResponseListener {

        private final String sku;

        ConsumeListener(String sku) {

            this.sku = sku;
        }

        @Override
        public void onConsumeResponse(@BillingClient.BillingResponse int responseCode,
                                      String purchaseToken) {
            Log.d(TAG, String.format("ConsumeListener::onConsumeResponse responseCode: %s sku: %s", RESPONSE_CODES[responseCode + 2], sku));

            // Success and failure both store the product and the token returned by the consume
            // response under a new id.
            final String requestId = UUID.randomUUID().toString();
            eventArgs.put(requestId, new ConsumeEventArgs(sku, purchaseToken));

            if (responseCode == BillingClient.BillingResponse.OK) {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT,
                        UNITY_ON_CONSUME_SUCCEEDED, requestId);
            } else {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT,
                        UNITY_ON_CONSUME_FAILED, requestId);
            }
        }
    }

    /*****************************************************************************************
     * Inner classes
     */
    private interface BillingRunnable extends Runnable {
        /**
         * Called when connection setup does not report OK; run is called when the request can go
         * ahead.
         */
        void onConnectionError();
    }

    private final class ProductInfo {
        private String productId;
        private String type;
        private String price;
        private double priceAmount;
        private String currencyCode;

        ProductInfo(SkuDetails skuDetails) {
            productId = skuDetails.getSku();
            type = skuDetails.getType();
            price = skuDetails.getPrice();
            // The price is given in micros and divided by one million; for example 990000 micros
            // becomes 0.99.
            priceAmount = ((double) skuDetails.getPriceAmountMicros()) / 1000000;
            currencyCode = skuDetails.getPriceCurrencyCode();
        }
    }

    /**
     * Product id shared by every event payload sent to Unity.
     */
    private class EventArgs {
        String productId;
    }

    private final class PurchaseSucceededEventArgs extends EventArgs {

        String purchaseToken;
        boolean restored;

        PurchaseSucceededEventArgs(Purchase purchase) {
            this.productId = purchase.getSku();
            this.purchaseToken = purchase.getPurchaseToken();
            // Every purchase built here starts with restored false.
            this.restored = false;
        }
    }

    private final class PurchaseFailedEventArgs extends EventArgs {

        PurchaseFailedEventArgs(String productId) {
            this.productId = productId;
        }
    }

    private final class ConsumeEventArgs extends EventArgs {

        String purchaseToken;
        boolean restored;

        /**
         * Uses an empty string rather than null when no token is known.
         */
        ConsumeEventArgs(String productId) {
            this.productId = productId;
            this.purchaseToken = "";
        }

        ConsumeEventArgs(String productId, String purchaseToken) {
            this.productId = productId;
            this.purchaseToken = purchaseToken;
        }

        ConsumeEventArgs(String productId, String purchaseToken, boolean restored) {
            this.productId = productId;
            this.purchaseToken = purchaseToken;
            this.restored = restored;
        }

        /**
         * Copies product, token and restored flag from a stored purchase into a consume payload.
         */
        ConsumeEventArgs(PurchaseSucceededEventArgs eventArgs) {
            this.productId = eventArgs.productId;
            this.purchaseToken = eventArgs.purchaseToken;
            this.restored = eventArgs.restored;
        }
    }
}
