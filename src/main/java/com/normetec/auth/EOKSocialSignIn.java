/*
 * Runs a Google sign-in through Credential Manager for Unity and reports each accepted attempt as
 * one JSON string sent to the OnSocialResult method of the GameObject registered by init.
 * signInWithGoogle builds the request on the UI thread, and the response arrives on a private
 * single-thread executor. There handle or fail turn it into either a payload with an ID token or a
 * payload with an error code. A static busy flag, set under the class lock and cleared by send or
 * by fail's fallback, allows only one attempt at a time.
 */
package com.normetec.auth;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Credential Manager Google sign-in bridge. It sends one JSON message back to
 * Unity per sign-in attempt.
 */
public final class EOKSocialSignIn {
    /**
     * Name of the Unity GameObject that receives results; until init sets it, signInWithGoogle
     * does nothing.
     */
    private static String target;
    /**
     * True from the moment an attempt is accepted until its result is sent or dropped; it is read
     * and written under the class monitor because the caller thread and the callback executor both
     * touch it.
     */
    private static boolean busy;
    /**
     * Credential Manager callbacks run here one at a time, so handle and fail never overlap and
     * stay off the UI thread.
     */
    private static final Executor CALLBACKS = Executors.newSingleThreadExecutor();

    private EOKSocialSignIn() {
    }

    public static void init(String unityGameObject) {
        target = unityGameObject;
    }

    /**
     * Returns without any message to Unity when there is no current activity, init has not run, or
     * an earlier attempt is still waiting for its result.
     */
    public static void signInWithGoogle(String webClientId) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null || target == null) {
            return;
        }

        // The check and the set happen under one lock, so of two quick calls only the first starts
        // a request and the second is dropped.
        synchronized (EOKSocialSignIn.class) {
            if (busy) {
                return;
            }
            busy = true;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any exception while building or starting the request goes to fail, which also
                // clears busy; otherwise the flag would stay set and block every later attempt.
                try {
                    GetSignInWithGoogleOption option = new GetSignInWithGoogleOption
                            .Builder(webClientId)
                            .build();
                    GetCredentialRequest request = new GetCredentialRequest
                            .Builder()
                            .addCredentialOption(option)
                            .build();

                    CredentialManager.create(activity).getCredentialAsync(
                            activity,
                            request,
                            new CancellationSignal(),
                            CALLBACKS,
                            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                                @Override
                                public void onResult(GetCredentialResponse result) {
                                    handle(result.getCredential());
                                }

                                @Override
                                public void onError(GetCredentialException e) {
                                    // A user dismissal becomes cancelled, a missing usable account
                                    // becomes no_account, and anything else becomes error; the
                                    // message keeps the exception type for diagnosis.
                                    String message = e.getType() + ": " + e.getMessage();
                                    String code = "error";
                                    if (e instanceof GetCredentialCancellationException) {
                                        code = "cancelled";
                                    } else if (e instanceof NoCredentialException) {
                                        code = "no_account";
                                    }
                                    fail(code, message);
                                }
                            });
                } catch (Throwable t) {
                    fail("error", t.getClass().getSimpleName() + ": " + t.getMessage());
                }
            }
        });
    }

    private static void handle(Credential credential) {
        try {
            // Only a custom credential of the Google ID token type counts as success; that payload
            // carries provider and token but no code field.
            if (credential instanceof CustomCredential
                    && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                GoogleIdTokenCredential googleCredential =
                        GoogleIdTokenCredential.createFrom(credential.getData());
                send(new JSONObject()
                        .put("provider", "google")
                        .put("token", googleCredential.getIdToken()));
            } else {
                fail("error", "Unexpected credential " + credential.getType());
            }
        } catch (Throwable t) {
            fail("error", t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    private static void fail(String code, String message) {
        try {
            send(new JSONObject()
                    .put("provider", "google")
                    .put("code", code)
                    .put("message", String.valueOf(message)));
        } catch (Throwable t) {
            // If the error JSON cannot be built, Unity gets no message, but busy is still cleared
            // so another sign-in can start.
            synchronized (EOKSocialSignIn.class) {
                busy = false;
            }
        }
    }

    /**
     * Clearing busy before calling into Unity lets the OnSocialResult handler start a new attempt
     * without being rejected.
     */
    private static void send(JSONObject payload) {
        synchronized (EOKSocialSignIn.class) {
            busy = false;
        }
        UnityPlayer.UnitySendMessage(target, "OnSocialResult", payload.toString());
    }
}
