package xyz.lanlevio.identity.api.ports;

import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.domain.AccessToken;

/**
 * Port for the access tokens issued by the bunker.
 */
public interface TokenPort {

    /**
     * Issues a token for a key held by the bunker.
     *
     * @param keyName key the token grants access to
     * @param clientName client the token is issued to
     * @param policyId policy to apply, or null
     * @param expiresAt expiry time, or null for none
     * @param maxUsage maximum number of uses, or null for unlimited
     * @return future with the issued token
     */
    CompletableFuture<AccessToken> createToken(String keyName, String clientName, String policyId,
                                               LocalDateTime expiresAt, Long maxUsage);

    /**
     * Lists the issued tokens.
     *
     * @return future with the tokens
     */
    CompletableFuture<List<AccessToken>> listTokens();

    /**
     * Revokes a token.
     *
     * @param id token ID
     * @return future with true if the token exists and is now revoked
     */
    CompletableFuture<Boolean> revokeToken(String id);
}
