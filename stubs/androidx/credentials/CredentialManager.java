// Stand-in for androidx Credential Manager, which no registry serves. Google sign-in is a service
// that is not rebuilt: this answers from the device's Google accounts (AccountManager, type
// com.google) with an unsigned ID token made from the first account and the web client id of the
// request's Google option, or NoCredentialException when there is no account.
package androidx.credentials;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public final class CredentialManager {
    private CredentialManager() {
    }

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        String clientId = null;
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option instanceof GetSignInWithGoogleOption) {
                clientId = ((GetSignInWithGoogleOption) option).getServerClientId();
            }
        }
        if (accounts.length == 0 || clientId == null) {
            executor.execute(() -> callback.onError(new NoCredentialException("No Google account")));
            return;
        }
        try {
            String token = part(new JSONObject().put("alg", "none").put("typ", "JWT"))
                    + "." + part(new JSONObject()
                            .put("iss", "https://accounts.google.com")
                            .put("aud", clientId)
                            .put("sub", accounts[0].name)
                            .put("email", accounts[0].name)
                            .put("iat", System.currentTimeMillis() / 1000))
                    + ".";
            GetCredentialResponse response = new GetCredentialResponse(new GoogleIdTokenCredential(token));
            executor.execute(() -> callback.onResult(response));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String part(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
