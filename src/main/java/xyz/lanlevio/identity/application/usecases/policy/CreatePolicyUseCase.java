package xyz.lanlevio.identity.application.usecases.policy;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.domain.Policy;

/**
 * Use case for creating an authorization policy in the bunker.
 */
public class CreatePolicyUseCase {

    private final PolicyPort policyPort;

    /**
     * Creates the use case.
     *
     * @param policyPort port for the bunker's policies
     */
    public CreatePolicyUseCase(PolicyPort policyPort) {
        this.policyPort = Objects.requireNonNull(policyPort, "Policy port cannot be null");
    }

    /**
     * Validates and stores a new policy.
     *
     * @param name policy name
     * @param description description, or null
     * @param methods allowed NIP-46 methods
     * @param kinds allowed event kinds, null or empty for any
     * @return future with the stored policy; fails with IdentityException if the policy is invalid
     */
    public CompletableFuture<Policy> execute(String name, String description, List<String> methods,
                                             List<Integer> kinds) {
        Policy policy;
        try {
            // Validation happens in the Policy constructor. The ID stays null until the port
            // assigns one, and a new policy starts attached to no keys.
            policy = new Policy(null, name, description, methods, kinds, List.of());
        } catch (IllegalArgumentException e) {
            // Validation errors become a failed future rather than a thrown exception, so callers
            // handle every failure through the future.
            return CompletableFuture.failedFuture(new IdentityException(e.getMessage(), e));
        }
        return policyPort.createPolicy(policy);
    }
}
