// Stand-in for Google ID (Sign in with Google for Credential Manager), which no registry serves.
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public final class GetSignInWithGoogleOption extends CredentialOption {
    private final String serverClientId;

    private GetSignInWithGoogleOption(String serverClientId) {
        this.serverClientId = serverClientId;
    }

    public String getServerClientId() {
        return serverClientId;
    }

    public static final class Builder {
        private final String serverClientId;

        public Builder(String serverClientId) {
            this.serverClientId = serverClientId;
        }

        /** An empty web client id is refused here, as the real library refuses it. */
        public GetSignInWithGoogleOption build() {
            if (serverClientId == null || serverClientId.isEmpty()) {
                throw new IllegalArgumentException("serverClientId should not be empty");
            }
            return new GetSignInWithGoogleOption(serverClientId);
        }
    }
}
