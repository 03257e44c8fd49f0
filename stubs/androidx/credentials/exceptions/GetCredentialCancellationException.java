// Stand-in for androidx Credential Manager, which no registry serves: the user cancelled the request.
package androidx.credentials.exceptions;

public final class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(String message) {
        super("GetCredentialCancellationException", message);
    }
}
