/*
 * Stand-in for the Play Billing 1.x library (no registry here serves it): only what
 * GooglePlayNativeStore calls.
 */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {

    String type;
    List<String> skusList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        public Builder setSkusList(List<String> skusList) {
            params.skusList = skusList;
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
