/*
 * Locks down a named UniWebView dialog and adds a native close hot-spot over its window, with both
 * jobs run on the Unity activity's UI thread. secure looks up the dialog, restricts its
 * WebSettings, installs SecureClient and applies the same treatment to each child WebView, now or
 * later, using SecurePopupClient. Both clients share allowedNavigation and allowedResource, answer
 * disallowed loads with an empty response or a stopped load, and report each block to Unity as a
 * PageErrorReceived message. install wraps the window's Window.Callback in a dynamic proxy whose
 * CloseTouch handler consumes taps inside a screen rectangle, hides the dialog and sends
 * WebViewDone.
 */
package com.dralanix.uniwebview;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.http.SslError;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;

public final class EOKWebViewClose {
    public static void secure(final String name) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                UniWebViewDialog dialog = UniWebViewManager.getInstance().getUniWebViewDialog(name);
                // A missing dialog or web view is reported to Unity as a blocked navigation and
                // nothing else is changed.
                if (dialog == null || dialog.getWebView() == null) {
                    reportBlocked(name);
                    return;
                }

                UniWebView webView = dialog.getWebView();
                secureSettings(webView);
                // SecureClient is built with the dialog so that URLs it allows still reach
                // UniWebViewClient's own handling through super calls.
                webView.setClient(new SecureClient(dialog, name));
                securePopups(webView, name);
            }
        });
    }

    static boolean allowedNavigation(String url) {
        if ("about:blank".equals(url)) return true;
        // The about:blank test on the literal is null-tolerant, so null is only rejected here,
        // along with any URL containing a backslash, before parsing.
        if (url == null || url.indexOf('\\') >= 0) return false;

        try {
            URI uri = new URI(url);
            return "https".equalsIgnoreCase(uri.getScheme())
                && uri.getHost() != null
                && uri.getRawUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception e) {
            // Text that URI cannot parse counts as disallowed.
            return false;
        }
    }

    /**
     * Subresources may also be data: URLs or blob: URLs with an https origin, which navigation
     * checks do not accept.
     */
    static boolean allowedResource(String url) {
        return url != null && (allowedNavigation(url)
            || url.startsWith("data:")
            || url.startsWith("blob:https://"));
    }

    /**
     * Returning this from shouldInterceptRequest makes the WebView use an empty text body instead
     * of fetching the resource.
     */
    private static WebResourceResponse blockedResource() {
        return new WebResourceResponse("text/plain", "UTF-8",
            new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Sends resultCode -1 as JSON to the Unity object with this name.
     */
    private static void reportBlocked(String name) {
        UnityPlayer.UnitySendMessage(name, "PageErrorReceived",
            "{\"resultCode\":\"-1\",\"data\":\"Secure web navigation blocked\"}");
    }

    /**
     * Turns off file and content URL access, cross-origin access from file pages, mixed HTTP
     * content on HTTPS pages, and geolocation.
     */
    private static void secureSettings(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setGeolocationEnabled(false);
    }

    /**
     * The listener catches WebViews added later and the loop covers those already present;
     * securePopup recurses, so popups opened by popups are handled too.
     */
    private static void securePopups(WebView view, final String name) {
        view.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof WebView) {
                    securePopup((WebView) child, name);
                }
            }

            public void onChildViewRemoved(View parent, View child) {
            }
        });

        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof WebView) {
                securePopup((WebView) child, name);
            }
        }
    }

    private static void securePopup(WebView view, String name) {
        secureSettings(view);
        // Popups get a plain WebViewClient subclass rather than a UniWebViewClient, so their
        // events are not forwarded to the dialog.
        view.setWebViewClient(new SecurePopupClient(name));
        securePopups(view, name);
    }

    /**
     * The rectangle is in raw screen coordinates, since CloseTouch tests getRawX and getRawY
     * against it.
     */
    public static void install(final String name, final float x, final float y,
        final float width, final float height) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                UniWebViewDialog dialog = UniWebViewManager.getInstance().getUniWebViewDialog(name);
                if (dialog == null || dialog.getWindow() == null) return;

                Window window = dialog.getWindow();
                Window.Callback original = window.getCallback();
                // If the callback is already one of these proxies, only its rectangle moves, so
                // repeated install calls never stack proxies and its closed flag is kept.
                if (Proxy.isProxyClass(original.getClass())) {
                    InvocationHandler handler = Proxy.getInvocationHandler(original);
                    if (handler instanceof CloseTouch) {
                        ((CloseTouch) handler).area.set(x, y, x + width, y + height);
                        return;
                    }
                }

                // The proxy implements only Window.Callback and forwards every call it does not
                // consume to the previous callback.
                Window.Callback callback = (Window.Callback) Proxy.newProxyInstance(
                    Window.Callback.class.getClassLoader(),
                    new Class[] {Window.Callback.class},
                    new CloseTouch(name, dialog, original, new RectF(x, y, x + width, y + height)));
                window.setCallback(callback);
                Log.i("EOKPaymentNav", "Native close region installed");
            }
        });
    }

    /**
     * pressed marks a gesture whose ACTION_DOWN landed inside area; closed limits the close action
     * to once per handler.
     */
    private static final class CloseTouch implements InvocationHandler {
        final String name;
        final UniWebViewDialog dialog;
        final Window.Callback original;
        final RectF area;
        boolean pressed;
        boolean closed;

        CloseTouch(String name, UniWebViewDialog dialog, Window.Callback original, RectF area) {
            this.name = name;
            this.dialog = dialog;
            this.original = original;
            this.area = area;
        }

        public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
            if (method.getName().equals("dispatchTouchEvent")
                && args != null && args.length == 1) {
                MotionEvent event = (MotionEvent) args[0];
                boolean inside = area.contains(event.getRawX(), event.getRawY());
                // Only ACTION_DOWN sets pressed, so a gesture that starts outside and slides in is
                // passed through; with area (0,0,50,50), a down at (10,10) sets pressed and an up
                // at (60,10) clears it without closing.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) pressed = inside;
                if (pressed) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        pressed = false;
                        if (inside && !closed) {
                            closed = true;
                            dialog.hide();
                            Log.i("EOKPaymentNav", "Native close requested");
                            UnityPlayer.UnitySendMessage(name, "WebViewDone", "");
                        }
                    } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        pressed = false;
                    }
                    // Every event of a pressed gesture, moves included, is consumed here and never
                    // reaches the page underneath.
                    return true;
                }
            }

            try {
                return method.invoke(original, args);
            } catch (InvocationTargetException e) {
                // Unwrapping the reflection wrapper lets the original callback's exception
                // propagate as if it had been called directly.
                throw e.getCause();
            }
        }
    }

    private static final class SecurePopupClient extends WebViewClient {
        final String name;

        SecurePopupClient(String name) { this.name = name; }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!allowedNavigation(url)) {
                reportBlocked(name);
                return true;
            }
            return false;
        }

        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads share one check, whichever one the WebView calls.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return allowedResource(request.getUrl().toString()) ? null : blockedResource();
        }

        /**
         * Catches page loads that reach the page without a shouldOverrideUrlLoading call, such as
         * those started by loadUrl.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!allowedNavigation(url)) {
                view.stopLoading();
                reportBlocked(name);
            }
        }

        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every certificate error cancels the load; there is no path that proceeds.
            handler.cancel();
            reportBlocked(name);
        }
    }

    private static final class SecureClient extends UniWebViewClient {
        final String name;

        SecureClient(UniWebViewDialog dialog, String name) {
            super(dialog);
            this.name = name;
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!allowedNavigation(url)) {
                reportBlocked(name);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return allowedResource(request.getUrl().toString()) ? null : blockedResource();
        }

        /**
         * super runs only for allowed URLs, so the dialog is not told that a blocked page started.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!allowedNavigation(url)) {
                view.stopLoading();
                reportBlocked(name);
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }

        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
            reportBlocked(name);
        }
    }
}
