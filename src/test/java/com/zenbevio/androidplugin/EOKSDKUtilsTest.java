/*
 * Checks the static helpers of EOKSDKUtils on a Robolectric Activity set as
 * UnityPlayer.currentActivity: a toast, a yes/no message box, opening a URL, sharing text,
 * detecting Play services and fetching a Google token. The UI calls are posted to the main looper,
 * so each test idles it before reading the toast, dialog or started intent. Message box answers
 * collect in answers in the order they arrive.
 */
package com.zenbevio.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EOKSDKUtilsTest {
    private Activity activity;
    /**
     * One entry per dismissed box: true for the positive button and false otherwise.
     */
    private final List<Boolean> answers = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Shows a box with the given labels, idles so it appears, and returns it; passing null labels
     * exercises the defaults.
     */
    private AlertDialog box(String positiveLabel, String negativeLabel) {
        EOKSDKUtils.ShowMsgBox("Buy?", "Shop", positiveLabel, negativeLabel, answers::add);
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void showToastShowsAShortToast() {
        EOKSDKUtils.ShowToast("Saved");
        idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void msgBoxReportsTrueForThePositiveButtonAlone() {
        AlertDialog dialog = box("Yes", "No");
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // A positive click, a negative click and a cancel, in that order, give true, false, false;
        // the final idle lets the cancel's answer arrive.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        box("Yes", "No").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        box("Yes", "No").cancel();
        idle();
        assertEquals(List.of(true, false, false), answers);
    }

    @Test
    public void msgBoxLabelsDefaultToOkAndCancel() {
        AlertDialog dialog = box(null, null);
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // The overload that takes only a positive label still shows a Cancel button, which answers
        // false.
        EOKSDKUtils.ShowMsgBox("Buy?", "Shop", "Yes", answers::add);
        idle();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(List.of(false), answers);
    }

    @Test
    public void openBrowserViewsTheUrlAndIgnoresAnEmptyOne() {
        // Null and empty URLs start nothing, so the only intent is the third call's ACTION_VIEW
        // and the queue is empty after it.
        EOKSDKUtils.OpenBrowser(null);
        EOKSDKUtils.OpenBrowser("");
        EOKSDKUtils.OpenBrowser("https://example.com/news");
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/news", intent.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareMoreOffersPlainTextThroughAChooser() {
        // An image URL is passed, but the share is text/plain and carries only the subject and the
        // text, with the title set on the chooser.
        EOKSDKUtils.ShareMore("Score", "I won", "https://example.com/pic.png");
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Score", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Score", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I won", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playServicesAreAvailableOnlyOnceInstalled() {
        // Availability follows whether the com.google.android.gms package is installed: false
        // before installPackage and true after.
        assertFalse(EOKSDKUtils.isGooglePlayServicesAvailable());
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(gms);
        assertTrue(EOKSDKUtils.isGooglePlayServicesAvailable());
    }

    @Test
    public void fetchGoogleTokenAlwaysFails() {
        List<String> tokens = new ArrayList<>();
        // The callback runs before FetchGoogleToken returns, with false and an empty token, since
        // tokens already holds one empty string right after the call.
        EOKSDKUtils.FetchGoogleToken((result, token) -> {
            assertFalse(result);
            tokens.add(token);
        });
        assertEquals(List.of(""), tokens);
    }
}
