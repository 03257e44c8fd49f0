// Stand-in for Google ID (Sign in with Google for Credential Manager), which no registry serves: a custom credential whose data holds the ID token.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CustomCredential;

public final class GoogleIdTokenCredential extends CustomCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "google_id_token";
    private static final String ID_TOKEN = "id_token";

    public GoogleIdTokenCredential(String idToken) {
        super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, bundle(idToken));
    }

    private static Bundle bundle(String idToken) {
        Bundle data = new Bundle();
        data.putString(ID_TOKEN, idToken);
        return data;
    }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        String idToken = data.getString(ID_TOKEN);
        if (idToken == null) {
            throw new IllegalArgumentException("No ID token in the credential data");
        }
        return new GoogleIdTokenCredential(idToken);
    }

    public String getIdToken() {
        return getData().getString(ID_TOKEN);
    }
}
