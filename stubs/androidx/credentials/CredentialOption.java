// Stand-in for androidx Credential Manager, which no registry serves: the type that GetCredentialRequest.Builder.addCredentialOption takes.
package androidx.credentials;

public abstract class CredentialOption {
}
