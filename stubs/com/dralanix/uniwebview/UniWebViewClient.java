// Stand-in for the UniWebView plug-in's web view client, which no registry serves: it tells Unity
// of each page that starts; all else is WebViewClient's default.
package com.dralanix.uniwebview;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

public class UniWebViewClient extends WebViewClient {
    private final UniWebViewDialog dialog;

    public UniWebViewClient(UniWebViewDialog dialog) {
        this.dialog = dialog;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        UnityPlayer.UnitySendMessage(dialog.name, "PageStarted", url);
    }
}
