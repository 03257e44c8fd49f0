// Stand-in for the UniWebView plug-in's dialog, which no registry serves: a Dialog that shows its
// web view and registers itself under the name that Unity knows it by.
package com.dralanix.uniwebview;

import android.app.Dialog;
import android.content.Context;

public class UniWebViewDialog extends Dialog {
    final String name;
    private final UniWebView webView;

    public UniWebViewDialog(Context context, String name) {
        super(context);
        this.name = name;
        webView = new UniWebView(context);
        webView.setClient(new UniWebViewClient(this));
        setContentView(webView);
        UniWebViewManager.getInstance().setUniWebViewDialog(name, this);
    }

    public UniWebView getWebView() {
        return webView;
    }
}
