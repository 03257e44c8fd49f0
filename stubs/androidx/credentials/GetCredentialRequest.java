// Stand-in for androidx Credential Manager, which no registry serves.
package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

public final class GetCredentialRequest {
    private final List<CredentialOption> credentialOptions;

    private GetCredentialRequest(List<CredentialOption> credentialOptions) {
        this.credentialOptions = credentialOptions;
    }

    public List<CredentialOption> getCredentialOptions() {
        return credentialOptions;
    }

    public static final class Builder {
        private final List<CredentialOption> credentialOptions = new ArrayList<>();

        public Builder addCredentialOption(CredentialOption option) {
            credentialOptions.add(option);
            return this;
        }

        /**
         * An empty option list still builds here, unlike the real library, which throws.
         */
        public GetCredentialRequest build() {
            return new GetCredentialRequest(new ArrayList<>(credentialOptions));
        }
    }
}
