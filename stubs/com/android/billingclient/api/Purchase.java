// Stand-in for Google Play Billing, which no registry serves: a purchase read from its JSON, as the real one is. This store signs nothing.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        json = new JSONObject(originalJson);
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public List<String> getProducts() {
        // Reads only the single productId key, whereas Play Billing also reads a productIds array.
        return Collections.singletonList(json.optString("productId"));
    }

    public String getPurchaseToken() {
        // Reads only purchaseToken, whereas Play Billing first tries a token key.
        return json.optString("purchaseToken");
    }

    public String getOrderId() {
        return json.optString("orderId", null);
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    /** Null when the purchase carries neither ref. */
    public AccountIdentifiers getAccountIdentifiers() {
        String account = json.optString("obfuscatedAccountId", null);
        String profile = json.optString("obfuscatedProfileId", null);
        return account == null && profile == null ? null : new AccountIdentifiers(account, profile);
    }

    public static final class AccountIdentifiers {
        private final String obfuscatedAccountId;
        private final String obfuscatedProfileId;

        AccountIdentifiers(String obfuscatedAccountId, String obfuscatedProfileId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            this.obfuscatedProfileId = obfuscatedProfileId;
        }

        public String getObfuscatedAccountId() {
            return obfuscatedAccountId;
        }

        public String getObfuscatedProfileId() {
            return obfuscatedProfileId;
        }
    }
}
