/*
 * Stand-in for the Play Billing 1.x library (no registry here serves it): only what
 * GooglePlayNativeStore calls.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
