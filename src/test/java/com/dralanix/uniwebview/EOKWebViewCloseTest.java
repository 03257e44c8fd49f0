/*
 * Checks, under Robolectric, what two static calls do to a shown dialog named Pay. The first call,
 * secure, locks down the web view's settings and installs a client that lets HTTPS through and
 * reports each blocked load as a Pay.PageErrorReceived message. The second, install, wraps the
 * dialog window's touch callback so that a tap inside a rectangle hides the dialog and sends
 * Pay.WebViewDone. Each test builds a fresh Activity, makes it UnityPlayer.currentActivity and
 * shows a dialog whose own touch handling only counts events. reachedDialog therefore tells
 * whether a gesture was passed through to the dialog or swallowed.
 */
package com.dralanix.uniwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.Received;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EOKWebViewCloseTest {
    private Activity activity;
    private UniWebViewDialog dialog;
    /**
     * Counts events that reached the dialog's own dispatchTouchEvent, so a gesture the close area
     * swallows leaves it unchanged.
     */
    private int reachedDialog;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The static calls under test take only a name, so the Activity they work in is set here
        // before anything else runs.
        UnityPlayer.currentActivity = activity;
        // The override counts touches instead of handling them, and returns true so each event
        // counts as consumed.
        dialog = new UniWebViewDialog(activity, "Pay") {
            @Override public boolean dispatchTouchEvent(MotionEvent event) {
                reachedDialog++;
                return true;
            }
        };
        // Shown before each test, because isShowing() is how the close tests detect a hide.
        dialog.show();
    }

    /**
     * Robolectric's shadow keeps the WebViewClient last set on a view, which is how the tests
     * reach the client that secure installed.
     */
    private static WebViewClient client(WebView view) {
        return shadowOf(view).getWebViewClient();
    }

    /**
     * Each blocked navigation, page start or SSL error for the dialog named Pay shows up here as
     * one entry.
     */
    private static List<String> blocked() {
        return Received.messages("Pay.PageErrorReceived");
    }

    /**
     * Only the URL matters: the request is not for the main frame, not a redirect and has no
     * gesture, and it is a GET with no headers. It feeds the request-taking overloads of
     * shouldOverrideUrlLoading and shouldInterceptRequest.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Sends DOWN then UP through the window's current callback, which is where install's wrapper
     * sits, rather than to the dialog directly. Both events share one timestamp.
     */
    private void tap(float downX, float downY, float upX, float upY) {
        Window.Callback callback = dialog.getWindow().getCallback();
        long now = SystemClock.uptimeMillis();
        callback.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, downX, downY, 0));
        callback.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, upX, upY, 0));
    }

    @Test
    public void secureLocksDownTheWebViewAndAllowsHttpsAlone() throws Exception {
        // secure runs before the settings are read because it changes the dialog's existing web
        // view rather than a new one.
        EOKWebViewClose.secure("Pay");
        WebView view = dialog.getWebView();
        WebSettings settings = view.getSettings();
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        WebViewClient client = client(view);

        // An HTTPS URL is not overridden, so the load goes ahead and its page start is forwarded
        // as exactly one Pay.PageStarted.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://pay.example.com/checkout"));
        client.onPageStarted(view, "https://pay.example.com/checkout", null);
        assertEquals(List.of("https://pay.example.com/checkout"), Received.messages("Pay.PageStarted"));
        assertTrue(blocked().isEmpty());

        // An http request is overridden and a file: page start is blocked too. That gives two
        // error messages while PageStarted stays at one, so a blocked start is not forwarded.
        assertTrue(client.shouldOverrideUrlLoading(view, request("http://pay.example.com/")));
        client.onPageStarted(view, "file:///sdcard/x.html", null);
        assertEquals(2, blocked().size());
        assertEquals(1, Received.messages("Pay.PageStarted").size());

        // A plain http subresource gets an empty response rather than null, so nothing is loaded:
        // read returns -1 at once. A data: resource gets null, leaving the WebView to load it
        // normally.
        WebResourceResponse empty = client.shouldInterceptRequest(view, request("http://cdn.example.com/a.js"));
        assertEquals(-1, empty.getData().read());
        assertNull(client.shouldInterceptRequest(view, request("data:image/png;base64,AAAA")));

        // The array lets the anonymous handler record the cancel. The SSL error is expected to be
        // cancelled and counted as the third blocked message.
        boolean[] cancelled = {false};
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
        assertEquals(3, blocked().size());
    }

    @Test
    public void navigationAndResourceRules() {
        // about:blank passes, and so does HTTPS on its default port, with scheme case ignored.
        // Null, http, any other port, user info, a backslash before @, a missing host, a host with
        // a space and data: are all refused.
        assertTrue(EOKWebViewClose.allowedNavigation("about:blank"));
        assertTrue(EOKWebViewClose.allowedNavigation("HTTPS://pay.example.com:443/x"));
        assertFalse(EOKWebViewClose.allowedNavigation(null));
        assertFalse(EOKWebViewClose.allowedNavigation("http://pay.example.com/"));
        assertFalse(EOKWebViewClose.allowedNavigation("https://pay.example.com:8443/"));
        assertFalse(EOKWebViewClose.allowedNavigation("https://user@pay.example.com/"));
        assertFalse(EOKWebViewClose.allowedNavigation("https://pay.example.com\\@evil.example/"));
        assertFalse(EOKWebViewClose.allowedNavigation("https:///no-host"));
        assertFalse(EOKWebViewClose.allowedNavigation("https://bad host/"));
        assertFalse(EOKWebViewClose.allowedNavigation("data:text/html,hi"));

        // Resources are allowed more widely than navigations: data: and blob: over HTTPS pass,
        // while a blob: over http and null do not.
        assertTrue(EOKWebViewClose.allowedResource("data:image/png;base64,AAAA"));
        assertTrue(EOKWebViewClose.allowedResource("blob:https://pay.example.com/id"));
        assertFalse(EOKWebViewClose.allowedResource("blob:http://pay.example.com/id"));
        assertFalse(EOKWebViewClose.allowedResource(null));
    }

    @Test
    public void popupsPresentAndLaterAreSecuredToo() {
        // early exists before secure, while late and nested are added after it. So secure has to
        // cover child web views already present as well as ones added later at any depth.
        WebView early = new WebView(activity);
        dialog.getWebView().addView(early);
        EOKWebViewClose.secure("Pay");
        WebView late = new WebView(activity);
        dialog.getWebView().addView(late);
        WebView nested = new WebView(activity);
        late.addView(nested);

        // Each child gets file access off and a client that blocks javascript: and lets HTTPS
        // through. The three javascript: blocks give exactly three error messages.
        for (WebView popup : new WebView[] {early, late, nested}) {
            assertFalse(popup.getSettings().getAllowFileAccess());
            assertTrue(client(popup).shouldOverrideUrlLoading(popup, "javascript:alert(1)"));
            assertFalse(client(popup).shouldOverrideUrlLoading(popup, "https://pay.example.com/"));
        }
        assertEquals(3, blocked().size());
    }

    @Test
    public void anUnknownNameIsReportedBlocked() {
        // Securing a name that matches no dialog is reported as blocked under that name rather
        // than passing silently.
        EOKWebViewClose.secure("Nobody");
        assertEquals(1, Received.messages("Nobody.PageErrorReceived").size());
    }

    @Test
    public void aTapInTheCloseAreaHidesTheDialogOnce() {
        // The arguments are left 10, top 20, width 100 and height 50, which covers x 10 to 110 and
        // y 20 to 70, as the later tests bear out. The point (60, 40) falls inside.
        EOKWebViewClose.install("Pay", 10, 20, 100, 50);
        tap(60, 40, 60, 40);
        assertFalse(dialog.isShowing());
        // The closing tap is swallowed: neither of its events reaches the dialog.
        assertEquals(0, reachedDialog);
        // A second tap on the hidden dialog sends nothing more, leaving exactly one WebViewDone
        // with an empty payload.
        tap(60, 40, 60, 40);
        assertEquals(List.of(""), Received.messages("Pay.WebViewDone"));
    }

    @Test
    public void gesturesThatStartOutsideOrEndOutsideDoNotClose() {
        EOKWebViewClose.install("Pay", 10, 20, 100, 50);
        // A gesture that starts outside the area passes both of its events to the dialog, so the
        // count becomes 2.
        tap(5, 5, 60, 40);
        assertEquals(2, reachedDialog);
        // Starting inside and ending outside neither closes the dialog nor passes the events on.
        // The same holds for DOWN at (109.9, 69.9) with UP at (110, 70), so the right and bottom
        // edges count as outside.
        tap(60, 40, 200, 200);
        tap(109.9f, 69.9f, 110, 70);
        assertEquals(2, reachedDialog);
        assertTrue(dialog.isShowing());
        assertTrue(Received.messages("Pay.WebViewDone").isEmpty());
    }

    @Test
    public void installingAgainMovesTheArea() {
        EOKWebViewClose.install("Pay", 10, 20, 100, 50);
        Window.Callback first = dialog.getWindow().getCallback();
        // Installing again keeps the same wrapper on the window and only replaces the area, now x
        // 300 to 350 and y 400 to 450. The old point (60, 40) then passes through to the dialog.
        EOKWebViewClose.install("Pay", 300, 400, 50, 50);
        assertSame(first, dialog.getWindow().getCallback());
        tap(60, 40, 60, 40);
        assertEquals(2, reachedDialog);
        tap(320, 420, 320, 420);
        assertFalse(dialog.isShowing());
        assertNotNull(Received.messages("Pay.WebViewDone").get(0));
    }
}
