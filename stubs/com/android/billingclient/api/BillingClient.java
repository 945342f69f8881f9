/*
 * Stand-in for the Play Billing 1.x library (no registry here serves it): only what
 * GooglePlayNativeStore calls. Every answer comes from the in-memory PlayStore.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored and no listener is required; the real builder's build throws when no
     * listener was set.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        // Answers synchronously within this call, unlike the real library, which reports setup
        // only after its service connects.
        ready = PlayStore.setupResponse == BillingResponse.OK;
        listener.onBillingSetupFinished(PlayStore.setupResponse);
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Answers synchronously, whereas the real library answers later.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skusList) {
            if (PlayStore.catalogue.containsKey(sku)) {
                found.add(PlayStore.catalogue.get(sku));
            }
        }
        listener.onSkuDetailsResponse(BillingResponse.OK, found);
    }

    /**
     * Opens the purchase screen; the player's answer comes later, on the main looper.
     */
    public void launchBillingFlow(Activity activity, final BillingFlowParams params) {
        // Returns nothing and ignores the activity; the real launchBillingFlow returns an int
        // response code.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!PlayStore.catalogue.containsKey(params.sku)) {
                    purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.ITEM_UNAVAILABLE, null);
                } else if (ownedPurchaseOf(params.sku) != null) {
                    purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.ITEM_ALREADY_OWNED, null);
                } else if (!PlayStore.playerPays) {
                    purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                } else {
                    Purchase purchase = new Purchase(params.sku, UUID.randomUUID().toString());
                    PlayStore.owned.put(purchase.getPurchaseToken(), purchase);
                    purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.OK,
                            Collections.singletonList(purchase));
                }
            }
        });
    }

    private static Purchase ownedPurchaseOf(String sku) {
        for (Purchase purchase : PlayStore.owned.values()) {
            if (purchase.getSku().equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
        int responseCode = PlayStore.owned.remove(purchaseToken) != null
                ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
        listener.onConsumeResponse(responseCode, purchaseToken);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(PlayStore.owned.values()));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        // Returns only purchases still owned, so consumed ones vanish; real purchase history also
        // lists consumed purchases.
        listener.onPurchaseHistoryResponse(BillingResponse.OK, new ArrayList<>(PlayStore.owned.values()));
    }
}
