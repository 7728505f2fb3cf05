package xyz.lanlevio.identity.application.usecases.policy;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.domain.Policy;

/**
 * Use case for listing the bunker's authorization policies.
 */
public class ListPoliciesUseCase {

    private final PolicyPort policyPort;

    /**
     * Creates the use case.
     *
     * @param policyPort port for the bunker's policies
     */
    public ListPoliciesUseCase(PolicyPort policyPort) {
        this.policyPort = Objects.requireNonNull(policyPort, "Policy port cannot be null");
    }

    /**
     * Lists the policies.
     *
     * @return future with the policies
     */
    public CompletableFuture<List<Policy>> execute() {
        // The port's result is passed straight through with no filtering or ordering, so the order
        // is whatever the port returns.
        return policyPort.listPolicies();
    }
}
