/*
 * Checks Google sign-in through EOKSocialSignIn against the device's Google accounts, which each
 * test sets up through Robolectric's AccountManager shadow. init names the receiving object, and
 * each attempt answers with one JSON message, Login.OnSocialResult. That message carries provider
 * and token on success, or code and message on failure. Answers may arrive from another thread, so
 * result waits with Received.await before parsing the newest one.
 */
package com.normetec.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.Received;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EOKSocialSignInTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Every test starts with the receiver named Login, and a test may call init again to
        // change it.
        EOKSocialSignIn.init("Login");
    }

    private void addAccount() {
        // Without an account of type com.google, an attempt fails with the code no_account.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
    }

    /**
     * Waits for count answers, checks that no extra one arrived, and parses the newest, so
     * result(2) reads the second answer.
     */
    private static JSONObject result(int count) throws Exception {
        List<String> results = Received.await("Login.OnSocialResult", count);
        assertEquals(count, results.size());
        return new JSONObject(results.get(count - 1));
    }

    @Test
    public void signInWithAnAccountSendsItsToken() throws Exception {
        addAccount();
        EOKSocialSignIn.signInWithGoogle("123.apps.googleusercontent.com");
        JSONObject result = result(1);
        assertEquals("google", result.getString("provider"));
        assertFalse(result.getString("token").isEmpty());
        assertFalse(result.has("code"));
    }

    @Test
    public void failuresAreReportedByCode() throws Exception {
        EOKSocialSignIn.signInWithGoogle("123.apps.googleusercontent.com");
        assertEquals("no_account", result(1).getString("code"));
        addAccount();
        // An empty client id with an account present fails as a generic error whose message starts
        // with the exception's class name.
        EOKSocialSignIn.signInWithGoogle("");
        JSONObject error = result(2);
        assertEquals("error", error.getString("code"));
        assertTrue(error.getString("message").startsWith("IllegalArgumentException"));
    }

    @Test
    public void nothingIsSentBeforeInitOrWithoutAnActivityAndLaterAttemptsRun() throws Exception {
        // A null name and a missing Activity each drop the attempt without logging anything under
        // Unity, which is why only one log line is counted. The third call still runs, so a
        // refused call leaves no attempt stuck.
        EOKSocialSignIn.init(null);
        EOKSocialSignIn.signInWithGoogle("");
        EOKSocialSignIn.init("Login");
        UnityPlayer.currentActivity = null;
        EOKSocialSignIn.signInWithGoogle("123.apps.googleusercontent.com");
        UnityPlayer.currentActivity = activity;
        EOKSocialSignIn.signInWithGoogle("");
        assertEquals("error", result(1).getString("code"));
        assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
    }

    @Test
    public void oneAttemptRunsAtATime() throws Exception {
        // From another thread the attempt waits for the UI thread, so the second call finds it busy.
        Thread caller = new Thread(() -> {
            EOKSocialSignIn.signInWithGoogle("");
            EOKSocialSignIn.signInWithGoogle("");
        });
        caller.start();
        caller.join();
        // One main-looper task finishes the queued attempt and leaves the looper idle, so the
        // second call queued nothing; a fresh call afterwards runs and answers again.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        result(1);
        EOKSocialSignIn.signInWithGoogle("");
        result(2);
    }
}
