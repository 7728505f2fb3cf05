package xyz.lanlevio.identity.api.exceptions;

/**
 * No stored private key exists for the requested identity.
 */
public class KeyNotFoundException extends IdentityStorageException {

    /**
     * Creates an exception with a message.
     *
     * @param message what went wrong
     */
    public KeyNotFoundException(String message) {
        // This is a subtype, so catching IdentityStorageException also catches a missing key.
        super(message);
    }
}
