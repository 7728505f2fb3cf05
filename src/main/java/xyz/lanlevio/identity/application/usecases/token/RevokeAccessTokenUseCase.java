package xyz.lanlevio.identity.application.usecases.token;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.ports.TokenPort;

/**
 * Use case for revoking an access token.
 */
public class RevokeAccessTokenUseCase {

    private final TokenPort tokenPort;

    /**
     * Creates the use case.
     *
     * @param tokenPort port for the bunker's tokens
     */
    public RevokeAccessTokenUseCase(TokenPort tokenPort) {
        this.tokenPort = Objects.requireNonNull(tokenPort, "Token port cannot be null");
    }

    /**
     * Revokes a token.
     *
     * @param id token ID
     * @return future with true if the token was revoked, false if there is none
     */
    public CompletableFuture<Boolean> execute(String id) {
        // An unknown ID yields false rather than a failure, so callers must check the result to
        // report it.
        return tokenPort.revokeToken(id);
    }
}
