// Stand-in for androidx Credential Manager, which no registry serves: no credential is available to the request.
package androidx.credentials.exceptions;

public final class NoCredentialException extends GetCredentialException {
    public NoCredentialException(String message) {
        super("NoCredentialException", message);
    }
}
