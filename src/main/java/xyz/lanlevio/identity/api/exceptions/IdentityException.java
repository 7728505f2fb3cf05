package xyz.lanlevio.identity.api.exceptions;

/**
 * Unchecked failure of an identity operation.
 *
 * <p>Unchecked so that it can be thrown inside the lambdas of asynchronous use cases.
 */
public class IdentityException extends RuntimeException {

    /**
     * Creates an exception with a message.
     *
     * @param message what went wrong
     */
    public IdentityException(String message) {
        super(message);
    }

    /**
     * Creates an exception with a message and a cause.
     *
     * @param message what went wrong
     * @param cause the underlying failure
     */
    public IdentityException(String message, Throwable cause) {
        // Keeping the cause lets callers unwrap the original failure, such as an
        // IllegalArgumentException from Policy validation.
        super(message, cause);
    }
}
