/*
 * Exercises EOKPlayBilling against BillingClient: sell sets what is on sale and letPay sets
 * whether purchases succeed. Calls queue work that runs only when the main looper is idled.
 * Results come back as JSON messages on the object named Shop (OnProducts, OnPurchase,
 * OnPurchaseError and OnConsumed), read in order through Received. The client is cleared before
 * each test and letPay is turned off after each, so no test inherits a connection or a paying
 * store.
 */
package com.normetec.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.unity3d.player.Received;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EOKPlayBillingTest {
    @Before
    public void setUp() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each test starts as a fresh game would, with no billing client yet.
        Field client = EOKPlayBilling.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, null);
        // gems_100 is on sale in every test at $0.99, which is 990,000 micros, or the price times
        // one million.
        BillingClient.sell(new ProductDetails("gems_100",
                new ProductDetails.OneTimePurchaseOfferDetails("$0.99", "USD", 990_000)));
        EOKPlayBilling.init("Shop");
    }

    @After
    public void tearDown() {
        BillingClient.letPay(false);
    }

    private static void idle() {
        // Runs everything queued on the main looper, which is where the connection and query
        // callbacks land.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Parses the newest message sent to the given Shop method; it throws if none has arrived.
     */
    private static JSONObject last(String method) throws Exception {
        List<String> messages = Received.messages("Shop." + method);
        return new JSONObject(messages.get(messages.size() - 1));
    }

    /**
     * Lets the store pay and lists the product first, then buys it with account and profile tags
     * and returns the purchase token.
     */
    private static String buy(String id) throws Exception {
        BillingClient.letPay(true);
        EOKPlayBilling.queryProducts(id);
        idle();
        EOKPlayBilling.purchase(id, "account-7", "profile-3");
        idle();
        return last("OnPurchase").getString("token");
    }

    @Test
    public void productsAreListedOnceConnected() throws Exception {
        EOKPlayBilling.queryProducts("gems_100");
        // Nothing arrives until the looper runs, since the query waits for the connection.
        assertTrue(Received.messages("Shop.OnProducts").isEmpty());
        idle();
        JSONObject item = last("OnProducts").getJSONArray("items").getJSONObject(0);
        assertEquals("gems_100", item.getString("id"));
        assertEquals("$0.99", item.getString("price"));
        assertEquals("USD", item.getString("currency"));
        assertEquals(990_000, item.getLong("micros"));
    }

    @Test
    public void productsAreQueriedInBatchesOfTwentyWithBlanksAndOfferlessOnesLeftOut() throws Exception {
        // The list starts with two blanks and pads every id with spaces. Of its 45 ids,
        // subscription_only has no one-time offer and is left out, so 44 products return in
        // batches of 20, 20 and 4, the last ending with coin_43. The query made only of blanks
        // sends nothing, which keeps the batch count at 3.
        StringBuilder csv = new StringBuilder(" , ");
        for (int i = 0; i < 44; i++) {
            BillingClient.sell(new ProductDetails("coin_" + i,
                    new ProductDetails.OneTimePurchaseOfferDetails("$1", "USD", 1_000_000)));
            csv.append(" coin_").append(i).append(" ,");
        }
        BillingClient.sell(new ProductDetails("subscription_only", null));
        EOKPlayBilling.queryProducts(csv + "subscription_only");
        EOKPlayBilling.queryProducts(" , ");
        idle();
        List<String> batches = Received.messages("Shop.OnProducts");
        assertEquals(3, batches.size());
        assertEquals(20, new JSONObject(batches.get(0)).getJSONArray("items").length());
        JSONArray third = new JSONObject(batches.get(2)).getJSONArray("items");
        assertEquals(4, third.length());
        assertEquals("coin_43", third.getJSONObject(3).getString("id"));

        // A product listed without a one-time offer cannot be bought and reports -100, the same as
        // an id never listed.
        EOKPlayBilling.purchase("subscription_only", "a", "p");
        idle();
        assertEquals(-100, last("OnPurchaseError").getInt("code"));
    }

    @Test
    public void purchaseReportsUnavailableUnpaidOrBought() throws Exception {
        // Buying an id that was never queried fails at the purchase stage with code -100 and the
        // message product_unavailable.
        EOKPlayBilling.purchase("never_listed", "a", "p");
        idle();
        JSONObject error = last("OnPurchaseError");
        assertEquals("purchase", error.getString("stage"));
        assertEquals(-100, error.getInt("code"));
        assertEquals("product_unavailable", error.getString("message"));

        EOKPlayBilling.queryProducts("gems_100");
        idle();
        // Listed but unpaid, because letPay is still false, gives the store's USER_CANCELED code
        // and no OnPurchase.
        EOKPlayBilling.purchase("gems_100", "a", "p");
        idle();
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, last("OnPurchaseError").getInt("code"));
        assertTrue(Received.messages("Shop.OnPurchase").isEmpty());

        buy("gems_100");
        JSONObject bought = last("OnPurchase");
        assertEquals("gems_100", bought.getString("productId"));
        assertEquals("account-7", bought.getString("account"));
        assertEquals("profile-3", bought.getString("profile"));
        // state 1 with restored false marks a fresh purchase, and the account and profile tags
        // passed in come back unchanged.
        assertEquals(1, bought.getInt("state"));
        assertFalse(bought.getBoolean("restored"));
    }

    @Test
    public void queryPurchasesRestoresWhatIsOwned() throws Exception {
        String token = buy("gems_100");
        // Owned items come back through the same OnPurchase message with the same token, but with
        // restored set to true.
        EOKPlayBilling.queryPurchases();
        idle();
        JSONObject restored = last("OnPurchase");
        assertEquals(token, restored.getString("token"));
        assertTrue(restored.getBoolean("restored"));
    }

    @Test
    public void consumeReportsEveryOutcome() throws Exception {
        String token = buy("gems_100");
        // The first consume reports OK. A second consume with the same token reports
        // ITEM_NOT_OWNED, and it does so through OnConsumed rather than as an error message.
        EOKPlayBilling.consume(token);
        idle();
        assertEquals(token, last("OnConsumed").getString("token"));
        assertEquals(BillingClient.BillingResponseCode.OK, last("OnConsumed").getInt("code"));
        EOKPlayBilling.consume(token);
        idle();
        assertEquals(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, last("OnConsumed").getInt("code"));
    }
}
