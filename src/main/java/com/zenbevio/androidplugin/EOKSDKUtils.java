/*
 * Static helpers that Unity calls to show toasts and dialogs, open URLs, share text and check
 * whether Google Play services is installed, all through UnityPlayer.currentActivity. UI work is
 * posted to the main looper, and is dropped when there is no current activity at posting time.
 * Listener callbacks run on the main thread, except in FetchGoogleToken, which reports failure at
 * once.
 */
package com.zenbevio.androidplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public final class EOKSDKUtils {
    public interface TokenListener {
        void onComplete(boolean result, String token);
    }

    public interface MsgBoxReturnListener {
        void onComplete(boolean confirm);
    }

    private EOKSDKUtils() {}

    private static Activity activity() {
        return UnityPlayer.currentActivity;
    }

    private static void runOnMainThread(Runnable runnable) {
        // The activity is checked when posting; the runnable reads it again when it runs.
        if (activity() == null) return;
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void FetchGoogleToken(TokenListener listener) {
        // Completes synchronously on the caller's thread with false and an empty token.
        if (listener != null) listener.onComplete(false, "");
    }

    public static void ShowToast(final String message) {
        runOnMainThread(new Runnable() {
            public void run() {
                Toast.makeText(activity(), message == null ? "" : message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Null text becomes an empty string and null labels become "OK" and "Cancel".
     */
    public static void ShowMsgBox(final String message, final String title,
        final String positiveLabel, final String negativeLabel, final MsgBoxReturnListener listener) {
        runOnMainThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity())
                .setTitle(title == null ? "" : title)
                .setMessage(message == null ? "" : message)
                .setPositiveButton(positiveLabel == null ? "OK" : positiveLabel, (dialog, which) -> {
                    if (listener != null) listener.onComplete(true);
                })
                .setNegativeButton(negativeLabel == null ? "Cancel" : negativeLabel, (dialog, which) -> {
                    if (listener != null) listener.onComplete(false);
                })
                .setOnCancelListener(dialog -> {
                    if (listener != null) listener.onComplete(false);
                })
                .show();
            }
        });
    }

    public static void ShowMsgBox(String message, String title, String positiveLabel, MsgBoxReturnListener listener) {
        // This overload always shows a "Cancel" button.
        ShowMsgBox(message, title, positiveLabel, "Cancel", listener);
    }

    public static void OpenBrowser(final String url) {
        // Null or empty URLs return before anything is posted.
        if (url == null || url.length() == 0) return;
        runOnMainThread(new Runnable() {
            public void run() {
                try {
                    activity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {
                }
            }
        });
    }

    public static void ShareMore(final String title, final String content, final String picUrl) {
        runOnMainThread(new Runnable() {
            public void run() {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, title == null ? "" : title);
                intent.putExtra(Intent.EXTRA_TEXT, content == null ? "" : content);
                // Shares plain text only, through a chooser titled with title or "Share".
                activity().startActivity(Intent.createChooser(intent, title == null ? "Share" : title));
            }
        });
    }

    public static boolean isGooglePlayServicesAvailable() {
        try {
            // Runs on the calling thread and checks only that the package is installed, not its
            // version or whether it is enabled.
            activity().getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
