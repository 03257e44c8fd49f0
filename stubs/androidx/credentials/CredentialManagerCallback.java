// Stand-in for androidx Credential Manager, which no registry serves.
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);

    void onError(E e);
}
