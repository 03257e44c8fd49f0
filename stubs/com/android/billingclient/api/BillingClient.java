// Stand-in for Google Play Billing's client, which no registry serves: a plain in-memory store, not
// the Play Store. It connects at once, lists the products the host put on sale, answers unpaid
// unless a test's own call lets it pay, restores what is owned and consumes owned tokens.
// Response codes are Play Billing's own numbers. Only the members that the plug-in calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class BillingClient {
    private static final Map<String, ProductDetails> onSale = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static boolean paying;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** The store's side: puts a product on sale. */
    public static synchronized void sell(ProductDetails product) {
        onSale.put(product.getProductId(), product);
    }

    /** The store's side: whether a launched purchase is paid. Unpaid unless a test sets it. */
    public static synchronized void letPay(boolean pay) {
        paying = pay;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        answer(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.products) {
                ProductDetails details = onSale.get(product.productId);
                if (details != null) {
                    found.add(details);
                }
            }
        }
        answer(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK),
                new QueryProductDetailsResult(found)));
    }

    /** Opens the flow; how it ends reaches the client's PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase = null;
        synchronized (BillingClient.class) {
            if (paying) {
                try {
                    String token = UUID.randomUUID().toString();
                    purchase = new Purchase(new JSONObject()
                            .put("productId", params.products.get(0).product.getProductId())
                            .put("orderId", "GPA." + UUID.randomUUID())
                            .put("purchaseToken", token)
                            .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                            .put("obfuscatedAccountId", params.accountId)
                            .put("obfuscatedProfileId", params.profileId)
                            .toString(), "");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                owned.put(purchase.getPurchaseToken(), purchase);
            }
        }
        List<Purchase> bought = purchase == null ? null : List.of(purchase);
        answer(() -> listener.onPurchasesUpdated(
                result(bought == null ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK),
                bought));
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> list;
        synchronized (BillingClient.class) {
            list = new ArrayList<>(owned.values());
        }
        answer(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), list));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean consumed;
        synchronized (BillingClient.class) {
            consumed = owned.remove(params.purchaseToken) != null;
        }
        answer(() -> listener.onConsumeResponse(result(consumed
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken));
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? ""
                : code == BillingResponseCode.USER_CANCELED ? "User cancelled" : "Item not owned");
    }

    /** Answers come later on the main thread, as the real client's do. */
    private static void answer(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
