package xyz.lanlevio.identity.application.usecases.token;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.ports.TokenPort;
import xyz.lanlevio.identity.domain.AccessToken;

/**
 * Use case for listing and looking up access tokens.
 */
public class ListAccessTokensUseCase {

    private final TokenPort tokenPort;

    /**
     * Creates the use case.
     *
     * @param tokenPort port for the bunker's tokens
     */
    public ListAccessTokensUseCase(TokenPort tokenPort) {
        this.tokenPort = Objects.requireNonNull(tokenPort, "Token port cannot be null");
    }

    /**
     * Lists the tokens, optionally only those of one key.
     *
     * @param keyName key name to filter by, or null for all tokens
     * @return future with the tokens
     */
    public CompletableFuture<List<AccessToken>> execute(String keyName) {
        // A null key name returns the port's list unchanged; any other value keeps only exact,
        // case-sensitive matches.
        return tokenPort.listTokens().thenApply(tokens -> keyName == null
            ? tokens
            : tokens.stream().filter(t -> keyName.equals(t.getKeyName())).toList());
    }

    /**
     * Looks up a token by ID.
     *
     * @param id token ID
     * @return future with the token, or empty if there is none
     */
    public CompletableFuture<Optional<AccessToken>> getById(String id) {
        // TokenPort has no lookup by ID, so this lists every token and returns the first one with
        // an equal ID.
        return tokenPort.listTokens()
            .thenApply(tokens -> tokens.stream().filter(t -> t.getId().equals(id)).findFirst());
    }
}
