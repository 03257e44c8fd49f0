// Stand-in for the UniWebView plug-in's dialog registry, which no registry serves: only the members
// that EOKWebViewClose calls, and the registration that a dialog makes of itself.
package com.dralanix.uniwebview;

import java.util.HashMap;
import java.util.Map;

public class UniWebViewManager {
    private static final UniWebViewManager INSTANCE = new UniWebViewManager();
    private final Map<String, UniWebViewDialog> dialogs = new HashMap<>();

    public static UniWebViewManager getInstance() {
        return INSTANCE;
    }

    /** Null for a name that no dialog was created under. */
    public UniWebViewDialog getUniWebViewDialog(String name) {
        return dialogs.get(name);
    }

    void setUniWebViewDialog(String name, UniWebViewDialog dialog) {
        dialogs.put(name, dialog);
    }
}
