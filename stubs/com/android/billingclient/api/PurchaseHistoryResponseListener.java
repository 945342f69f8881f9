/*
 * Stand-in for the Play Billing 1.x library (no registry here serves it): only what
 * GooglePlayNativeStore calls.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList);
}
