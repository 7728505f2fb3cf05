package xyz.lanlevio.identity.application.usecases.policy;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.ports.PolicyPort;

/**
 * Use case for deleting an authorization policy.
 */
public class DeletePolicyUseCase {

    private final PolicyPort policyPort;

    /**
     * Creates the use case.
     *
     * @param policyPort port for the bunker's policies
     */
    public DeletePolicyUseCase(PolicyPort policyPort) {
        this.policyPort = Objects.requireNonNull(policyPort, "Policy port cannot be null");
    }

    /**
     * Deletes a policy.
     *
     * @param id policy ID
     * @return future with true if a policy was deleted, false if there was none
     */
    public CompletableFuture<Boolean> execute(String id) {
        // A missing policy yields false rather than a failure, so callers must check the result to
        // report an unknown ID.
        return policyPort.deletePolicy(id);
    }
}
