/*
 * Stand-in for the Play Billing 1.x library (no registry here serves it): only what
 * GooglePlayNativeStore calls.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
