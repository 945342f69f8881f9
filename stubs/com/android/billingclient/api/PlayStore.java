/*
 * Stand-in for the Play Store that stands behind the billing library: a plain in-memory store
 * of the catalogue's products and the purchases that the player owns. It answers unpaid unless
 * a test's own call sets playerPays.
 */
package com.android.billingclient.api;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PlayStore {

    /** The answer to every connection attempt. */
    public static int setupResponse = BillingClient.BillingResponse.OK;
    /** Whether the player pays in the purchase flow; only a test sets it. */
    public static boolean playerPays;

    static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    /** The purchases owned, by purchase token. */
    static final Map<String, Purchase> owned = new LinkedHashMap<>();

    private PlayStore() {
    }

    /** Puts a product in the catalogue, as a developer does in the store's console. */
    public static void addProduct(String sku, String type, String price, long priceAmountMicros, String currencyCode) {
        catalogue.put(sku, new SkuDetails(sku, type, price, priceAmountMicros, currencyCode));
    }

    public static void reset() {
        setupResponse = BillingClient.BillingResponse.OK;
        playerPays = false;
        catalogue.clear();
        owned.clear();
    }
}
