package xyz.lanlevio.identity.application.usecases.token;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.api.ports.TokenPort;
import xyz.lanlevio.identity.domain.AccessToken;
import xyz.lanlevio.identity.domain.Policy;

/**
 * Use case for issuing an access token for a key held by the bunker.
 */
public class CreateAccessTokenUseCase {

    private final TokenPort tokenPort;
    private final BunkerConnectionPort connectionPort;
    private final PolicyPort policyPort;

    /**
     * Creates the use case.
     *
     * @param tokenPort port for the bunker's tokens
     * @param connectionPort port for the bunker's keys
     * @param policyPort port for the bunker's policies
     */
    public CreateAccessTokenUseCase(TokenPort tokenPort, BunkerConnectionPort connectionPort, PolicyPort policyPort) {
        this.tokenPort = Objects.requireNonNull(tokenPort, "Token port cannot be null");
        this.connectionPort = Objects.requireNonNull(connectionPort, "Connection port cannot be null");
        this.policyPort = Objects.requireNonNull(policyPort, "Policy port cannot be null");
    }

    /**
     * Issues a token after checking the input, the key and the policy.
     *
     * @param keyName key the token grants access to
     * @param clientName client the token is issued to
     * @param policyId policy to apply, or null
     * @param expiresInHours hours until the token expires, or null for no expiry
     * @param maxUsage maximum number of uses, or null for unlimited
     * @return future with the token; fails with IdentityException if the input is invalid or the
     *     key or policy does not exist
     */
    public CompletableFuture<AccessToken> execute(String keyName, String clientName, String policyId,
                                                  Integer expiresInHours, Long maxUsage) {
        // A null key name throws right away instead of failing the future; the other input checks
        // return failed futures.
        Objects.requireNonNull(keyName, "Key name cannot be null");
        if (clientName == null || clientName.isBlank()) {
            return CompletableFuture.failedFuture(new IdentityException("Client name is required"));
        }
        // Zero is rejected as well as negatives; null means the token never expires.
        if (expiresInHours != null && expiresInHours <= 0) {
            return CompletableFuture.failedFuture(new IdentityException("Expiry hours must be positive"));
        }
        if (maxUsage != null && maxUsage <= 0) {
            return CompletableFuture.failedFuture(new IdentityException("Max usage must be positive"));
        }
        return connectionPort.getKey(keyName)
            .thenCompose(key -> {
                if (key.isEmpty()) {
                    // Throwing inside thenCompose fails the returned future with a
                    // CompletionException that wraps this IdentityException, so callers must
                    // unwrap the cause.
                    throw new IdentityException("Key not found in bunker: " + keyName);
                }
                // Without a policy ID, an empty Optional is passed on so the next stage handles
                // both paths the same way.
                return policyId != null
                    ? policyPort.getPolicy(policyId)
                    : CompletableFuture.completedFuture(Optional.<Policy>empty());
            })
            .thenCompose(policy -> {
                if (policyId != null && policy.isEmpty()) {
                    throw new IdentityException("Policy not found: " + policyId);
                }
                // Expiry is computed after both lookups, in local time. For example, 24 hours
                // requested at 10:00 gives 10:00 the next day.
                LocalDateTime expiresAt = expiresInHours != null
                    ? LocalDateTime.now().plusHours(expiresInHours)
                    : null;
                return tokenPort.createToken(keyName, clientName, policyId, expiresAt, maxUsage);
            });
    }
}
