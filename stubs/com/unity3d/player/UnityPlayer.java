// Stand-in for the Unity engine (the host), which no registry serves: only the members the plug-in
// calls. A game build takes the real class from Unity; this one logs what Unity would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Logs under the tag "Unity" as "gameObject.method message". */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
