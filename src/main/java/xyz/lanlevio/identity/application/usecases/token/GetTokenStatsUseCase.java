package xyz.lanlevio.identity.application.usecases.token;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.ports.TokenPort;
import xyz.lanlevio.identity.domain.AccessToken;

/**
 * Use case for counting access tokens by status.
 */
public class GetTokenStatsUseCase {

    private final TokenPort tokenPort;

    /**
     * Creates the use case.
     *
     * @param tokenPort port for the bunker's tokens
     */
    public GetTokenStatsUseCase(TokenPort tokenPort) {
        this.tokenPort = Objects.requireNonNull(tokenPort, "Token port cannot be null");
    }

    /**
     * Counts the tokens, optionally only those of one key.
     *
     * @param keyName key name to filter by, or null for all tokens
     * @return future with the counts
     */
    public CompletableFuture<TokenStats> execute(String keyName) {
        return tokenPort.listTokens().thenApply(all -> {
            // Filtering happens after listing every token; a null key name counts all of them.
            List<AccessToken> tokens = keyName == null
                ? all
                : all.stream().filter(t -> keyName.equals(t.getKeyName())).toList();
            long valid = tokens.stream().filter(AccessToken::isValid).count();
            long revoked = tokens.stream().filter(AccessToken::isRevoked).count();
            // Expired is whatever is neither valid nor revoked. For example, 10 tokens with 6
            // valid and 3 revoked give 1 expired; a token counted as both valid and revoked would
            // lower it.
            return new TokenStats(tokens.size(), valid, revoked, tokens.size() - valid - revoked);
        });
    }

    /**
     * Token counts by status.
     *
     * @param total all tokens
     * @param valid tokens that can be used
     * @param revoked revoked tokens
     * @param expired tokens neither revoked nor valid (past expiry or usage limit)
     */
    public record TokenStats(long total, long valid, long revoked, long expired) {
    }
}
