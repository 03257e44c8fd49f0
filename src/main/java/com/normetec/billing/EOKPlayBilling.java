/*
 * Bridges Google Play Billing to Unity by turning calls from Unity into Billing Client requests
 * and each result into a JSON string sent to a named method on the GameObject given to init. init
 * must run first: it builds the one shared client with a purchase listener. Every public call then
 * goes through whenReady, which runs its work at once when the client is connected or queues it
 * until a connection succeeds. queryProducts fills a product cache that purchase depends on, and
 * purchase outcomes arrive in onPurchasesUpdated. Failures reach Unity as OnPurchaseError with a
 * stage name and response code.
 */
package com.normetec.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Thin Play Billing bridge for Unity. This class only turns SDK callbacks
 * into JSON messages.
 */
public final class EOKPlayBilling {
    /**
     * Products per details query; 45 ids give offsets 0, 20 and 40, so three queries of 20, 20 and
     * 5 ids and three separate OnProducts messages.
     */
    private static final int QUERY_BATCH = 20;
    /**
     * Built once by init and reused afterwards; while it is null, whenReady drops all work.
     */
    private static BillingClient client;
    /**
     * GameObject that receives every message; send discards messages while it is null.
     */
    private static String receiver;
    /**
     * Set while a startConnection is outstanding, so calls made during connection only queue their
     * work instead of opening a second connection.
     */
    private static boolean connecting;
    /**
     * Work queued while disconnected; it runs only after a successful setup and is discarded when
     * setup fails.
     */
    private static final List<Runnable> waiting = new ArrayList<>();
    /**
     * Product details by id from successful queries, kept only for products with a one-time offer;
     * purchase can launch only ids found here.
     */
    private static final Map<String, ProductDetails> details = new HashMap<>();

    private EOKPlayBilling() {
    }

    /**
     * A repeated call only changes the receiver; the existing client is kept, and a connection is
     * started if one is not already up.
     */
    public static synchronized void init(String unityObject) {
        receiver = unityObject;
        if (client == null) {
            client = BillingClient.newBuilder(UnityPlayer.currentActivity.getApplicationContext())
                    .setListener(EOKPlayBilling::onPurchasesUpdated)
                    .enablePendingPurchases(
                            PendingPurchasesParams.newBuilder()
                                    .enableOneTimeProducts()
                                    .build())
                    .build();
        }
        whenReady(null);
    }

    private static synchronized void whenReady(Runnable work) {
        if (client == null) {
            return;
        }
        // When connected, the work runs at once on the caller's thread while the class lock is
        // still held.
        if (client.isReady()) {
            if (work != null) {
                work.run();
            }
            return;
        }
        if (work != null) {
            waiting.add(work);
        }
        if (connecting) {
            return;
        }
        connecting = true;
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                // Pending work is copied and cleared under the lock and then run outside it; on a
                // failed setup it is dropped and a single setup error is sent instead.
                List<Runnable> pending;
                synchronized (EOKPlayBilling.class) {
                    connecting = false;
                    pending = new ArrayList<>(waiting);
                    waiting.clear();
                }
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Runnable action : pending) {
                        action.run();
                    }
                } else {
                    error("setup", result);
                }
            }

            // Only the connecting flag is reset; queued work stays in waiting and runs once a
            // later whenReady call reconnects successfully.
            @Override public void onBillingServiceDisconnected() {
                synchronized (EOKPlayBilling.class) {
                    connecting = false;
                }
            }
        });
    }

    /**
     * Blank and whitespace-only entries are skipped, so an empty or all-blank string queries
     * nothing and sends no OnProducts message.
     */
    public static void queryProducts(String csv) {
        List<String> ids = new ArrayList<>();
        for (String id : csv.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        whenReady(() -> {
            for (int offset = 0; offset < ids.size(); offset += QUERY_BATCH) {
                List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                for (String id : ids.subList(offset, Math.min(ids.size(), offset + QUERY_BATCH))) {
                    products.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
                }
                client.queryProductDetailsAsync(
                        QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                        (billingResult, result) -> {
                            // A failed batch sends an error for that batch only and does not
                            // affect the other batches.
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                error("products", billingResult);
                                return;
                            }
                            JSONArray items = new JSONArray();
                            for (ProductDetails item : result.getProductDetailsList()) {
                                ProductDetails.OneTimePurchaseOfferDetails offer =
                                        item.getOneTimePurchaseOfferDetails();
                                // Products without a one-time offer are left out of both the
                                // message and the cache.
                                if (offer == null) {
                                    continue;
                                }
                                synchronized (details) {
                                    details.put(item.getProductId(), item);
                                }
                                try {
                                    // Each item carries the display price, the currency code and
                                    // the amount in micros, where 1990000 micros means 1.99 of
                                    // that currency.
                                    items.put(new JSONObject()
                                            .put("id", item.getProductId())
                                            .put("price", offer.getFormattedPrice())
                                            .put("currency", offer.getPriceCurrencyCode())
                                            .put("micros", offer.getPriceAmountMicros()));
                                } catch (Exception ignored) {
                                }
                            }
                            try {
                                send("OnProducts", new JSONObject().put("items", items).toString());
                            } catch (Exception ignored) {
                            }
                        });
            }
        });
    }

    /**
     * Needs an earlier queryProducts that returned this id, or Unity gets a purchase error with
     * code -100; the account and profile references are attached to the purchase and come back in
     * OnPurchase.
     */
    public static void purchase(String productId,
                                final String accountRef,
                                final String profileRef) {
        whenReady(() -> {
            ProductDetails product;
            synchronized (details) {
                product = details.get(productId);
            }
            if (product == null) {
                sendError("purchase", -100, "product_unavailable");
                return;
            }

            BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(product)
                                    .build()))
                    .setObfuscatedAccountId(accountRef)
                    .setObfuscatedProfileId(profileRef)
                    .build();
            final Activity activity = UnityPlayer.currentActivity;
            // The flow is launched on the UI thread; only a failed launch is reported here, and
            // the outcome of the purchase arrives later in onPurchasesUpdated.
            activity.runOnUiThread(() -> {
                BillingResult launch = client.launchBillingFlow(activity, params);
                if (launch.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    error("purchase", launch);
                }
            });
        });
    }

    public static void queryPurchases() {
        whenReady(() -> client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        error("restore", billingResult);
                        return;
                    }
                    // Each owned purchase is sent as its own OnPurchase with restored set to true;
                    // an empty list sends nothing.
                    for (Purchase purchase : purchases) {
                        sendPurchase(purchase, true);
                    }
                }));
    }

    public static void consume(String purchaseToken) {
        whenReady(() -> client.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                (billingResult, token) -> {
                    try {
                        // Sent whether or not consumption succeeded, so Unity must check the
                        // response code itself.
                        send("OnConsumed", new JSONObject()
                                .put("token", token)
                                .put("code", billingResult.getResponseCode())
                                .toString());
                    } catch (Exception ignored) {
                    }
                }));
    }

    private static void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // A user cancellation also arrives here with a non-OK code and is reported as a purchase
        // error.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK
                || purchases == null) {
            error("purchase", result);
            return;
        }
        for (Purchase purchase : purchases) {
            sendPurchase(purchase, false);
        }
    }

    private static void sendPurchase(Purchase purchase, boolean restored) {
        try {
            // A missing product id or order id becomes an empty string; the raw purchase JSON and
            // the signature are passed through unchanged.
            JSONObject payload = new JSONObject()
                    .put("productId", purchase.getProducts().isEmpty()
                            ? "" : purchase.getProducts().get(0))
                    .put("token", purchase.getPurchaseToken())
                    .put("orderId", purchase.getOrderId() == null ? "" : purchase.getOrderId())
                    .put("state", purchase.getPurchaseState())
                    .put("data", purchase.getOriginalJson())
                    .put("signature", purchase.getSignature())
                    .put("restored", restored);
            // account and profile are added only when the purchase carries account identifiers.
            if (purchase.getAccountIdentifiers() != null) {
                payload.put("account", purchase.getAccountIdentifiers().getObfuscatedAccountId());
                payload.put("profile", purchase.getAccountIdentifiers().getObfuscatedProfileId());
            }
            send("OnPurchase", payload.toString());
        } catch (Exception ignored) {
        }
    }

    private static void error(String stage, BillingResult result) {
        sendError(stage, result.getResponseCode(), result.getDebugMessage());
    }

    private static void sendError(String stage, int code, String message) {
        try {
            send("OnPurchaseError", new JSONObject()
                    .put("stage", stage)
                    .put("code", code)
                    .put("message", message == null ? "" : message)
                    .toString());
        } catch (Exception ignored) {
        }
    }

    private static void send(String method, String json) {
        if (receiver != null) {
            UnityPlayer.UnitySendMessage(receiver, method, json);
        }
    }
}
