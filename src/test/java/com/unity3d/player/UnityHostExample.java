/*
 * Runs each plugin entry point once on sample input under Robolectric and prints what the game
 * side would see: toasts, started activities, dialog answers and every message logged under the
 * Unity tag. The sections run in order: EOKSDKUtils; EOKPlayBilling with two products on sale and
 * payment left off; EOKSocialSignIn with one Google account; and EOKWebViewClose on a dialog named
 * Pay. print keeps one cursor into the log so each section shows only its own new messages. The
 * test asserts nothing.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.dralanix.uniwebview.EOKWebViewClose;
import com.dralanix.uniwebview.UniWebViewDialog;
import com.normetec.auth.EOKSocialSignIn;
import com.normetec.billing.EOKPlayBilling;
import com.zenbevio.androidplugin.EOKSDKUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Unity's part and no more: an Activity stands for the game's, each entry point is called
 * once on sample input, and what Unity would receive is printed.
 * Start: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Index of the next Unity log entry to print, kept across sections so that no entry is printed
     * twice.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The entry points take no Activity, so the one they use is set here before any call.
        UnityPlayer.currentActivity = activity;

        System.out.println("== EOKSDKUtils");
        EOKSDKUtils.ShowToast("Welcome back");
        EOKSDKUtils.OpenBrowser("https://example.com/news");
        EOKSDKUtils.ShareMore("High score", "I scored 9000", null);
        EOKSDKUtils.ShowMsgBox("Leave the match?", "Quit", "Yes", "No",
                confirm -> System.out.println("ShowMsgBox answered " + confirm));
        // The toast, browser, share and message box are posted to the main looper, so it is idled
        // before their results are read.
        idle();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // Drains the started activities in order, here the browser view and then the share
        // chooser.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + intent + " " + intent.getExtras());
        }
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The overload with three labels; cancelling it answers false, the same as its negative
        // button.
        EOKSDKUtils.ShowMsgBox("Saved.", "Info", "OK",
                confirm -> System.out.println("ShowMsgBox answered " + confirm));
        idle();
        ShadowAlertDialog.getLatestDialog().cancel();
        idle();
        System.out.println("isGooglePlayServicesAvailable: " + EOKSDKUtils.isGooglePlayServicesAvailable());
        EOKSDKUtils.FetchGoogleToken((result, token) ->
                System.out.println("FetchGoogleToken: " + result + " \"" + token + "\""));

        System.out.println("== EOKPlayBilling (the store's side: two products on sale, unpaid)");
        BillingClient.sell(new ProductDetails("gems_100",
                new ProductDetails.OneTimePurchaseOfferDetails("$0.99", "USD", 990_000)));
        BillingClient.sell(new ProductDetails("gems_500",
                new ProductDetails.OneTimePurchaseOfferDetails("$3.99", "USD", 3_990_000)));
        EOKPlayBilling.init("Shop");
        // The product list arrives only after idle, once the client has connected.
        EOKPlayBilling.queryProducts("gems_100, gems_500");
        idle();
        print();
        // The four calls are queued together: gems_100 is listed but unpaid, starter_pack was
        // never listed, nothing is owned and the token was never bought. Their answers appear
        // after the one idle below.
        EOKPlayBilling.purchase("gems_100", "account-7", "profile-3");
        EOKPlayBilling.purchase("starter_pack", "account-7", "profile-3");
        EOKPlayBilling.queryPurchases();
        EOKPlayBilling.consume("token-never-bought");
        System.out.println("(queryPurchases: nothing is owned, so no OnPurchase)");
        idle();
        print();

        System.out.println("== EOKSocialSignIn (one Google account on the device)");
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
        EOKSocialSignIn.init("Login");
        EOKSocialSignIn.signInWithGoogle("123-web.apps.googleusercontent.com");
        // Sign-in may answer from another thread, so the example waits for the first result before
        // printing.
        Received.await("Login.OnSocialResult", 1);
        print();

        System.out.println("== EOKWebViewClose (a UniWebView dialog named Pay)");
        UniWebViewDialog dialog = new UniWebViewDialog(activity, "Pay");
        dialog.show();
        EOKWebViewClose.secure("Pay");
        WebView view = dialog.getWebView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The HTTPS URL proceeds and reports PageStarted. The http URL is overridden, so its
        // onPageStarted is skipped, just as a WebView would skip it.
        for (String url : new String[] {"https://pay.example.com/checkout", "http://pay.example.com/"}) {
            if (!client.shouldOverrideUrlLoading(view, url)) {
                client.onPageStarted(view, url, null);
            }
        }
        // The area covers (0, 0) to (120, 120), so the DOWN and UP at (60, 60) sent through the
        // window callback hide the dialog and send WebViewDone.
        EOKWebViewClose.install("Pay", 0, 0, 120, 120);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            dialog.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, action, 60, 60, 0));
        }
        print();
        System.out.println("dialog showing: " + dialog.isShowing());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints what Unity received since the last call. */
    private void print() {
        // Loops from the saved cursor to the end of the log and moves the cursor past every entry
        // it prints.
        java.util.List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Unity");
        for (; printed < items.size(); printed++) {
            System.out.println("Unity <- " + items.get(printed).msg);
        }
    }
}
