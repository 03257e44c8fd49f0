// Stand-in for Google Play Billing, which no registry serves.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
}
