package xyz.lanlevio.identity.application.usecases.policy;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.domain.Policy;

/**
 * Use case for attaching an authorization policy to a key held by the bunker.
 */
public class AttachPolicyToKeyUseCase {

    private final PolicyPort policyPort;
    private final BunkerConnectionPort connectionPort;

    /**
     * Creates the use case.
     *
     * @param policyPort port for the bunker's policies
     * @param connectionPort port for the bunker's keys
     */
    public AttachPolicyToKeyUseCase(PolicyPort policyPort, BunkerConnectionPort connectionPort) {
        this.policyPort = Objects.requireNonNull(policyPort, "Policy port cannot be null");
        this.connectionPort = Objects.requireNonNull(connectionPort, "Connection port cannot be null");
    }

    /**
     * Attaches a policy to a key after checking that both exist.
     *
     * @param policyId policy ID
     * @param keyName key name
     * @return future with the updated policy; fails with IdentityException if the key or policy
     *     does not exist
     */
    public CompletableFuture<Policy> execute(String policyId, String keyName) {
        // The key is checked first, so a missing key is reported even when the policy is also
        // missing. The policy is looked up only once the key exists.
        return connectionPort.getKey(keyName).thenCompose(key -> {
            if (key.isEmpty()) {
                return CompletableFuture.failedFuture(new IdentityException("Key not found in bunker: " + keyName));
            }
            return policyPort.getPolicy(policyId).thenCompose(policy -> {
                if (policy.isEmpty()) {
                    return CompletableFuture.failedFuture(new IdentityException("Policy not found: " + policyId));
                }
                // Failures of attachPolicy itself are passed through as they are, not wrapped in
                // IdentityException.
                return policyPort.attachPolicy(policyId, keyName);
            });
        });
    }
}
