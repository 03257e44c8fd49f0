// Stand-in for androidx Credential Manager, which no registry serves.
package androidx.credentials.exceptions;

public abstract class GetCredentialException extends Exception {
    private final String type;

    GetCredentialException(String type, String message) {
        super(message);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
