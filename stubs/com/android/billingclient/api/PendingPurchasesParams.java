// Stand-in for Google Play Billing, which no registry serves: pending purchases change nothing in this store.
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
