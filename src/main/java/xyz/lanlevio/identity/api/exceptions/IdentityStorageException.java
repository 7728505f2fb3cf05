package xyz.lanlevio.identity.api.exceptions;

/**
 * Failure to read, write or decrypt locally stored identity data.
 */
public class IdentityStorageException extends Exception {

    /**
     * Creates an exception with a message.
     *
     * @param message what went wrong
     */
    public IdentityStorageException(String message) {
        super(message);
    }

    /**
     * Creates an exception with a message and a cause.
     *
     * @param message what went wrong
     * @param cause the underlying failure
     */
    public IdentityStorageException(String message, Throwable cause) {
        // Checked, unlike IdentityException, so every IdentityStorage caller must handle or
        // declare read, write and decrypt failures.
        super(message, cause);
    }
}
