package xyz.lanlevio.identity.application.usecases.policy;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.domain.Policy;

/**
 * Use case for changing fields of an existing authorization policy.
 */
public class UpdatePolicyUseCase {

    private final PolicyPort policyPort;

    /**
     * Creates the use case.
     *
     * @param policyPort port for the bunker's policies
     */
    public UpdatePolicyUseCase(PolicyPort policyPort) {
        this.policyPort = Objects.requireNonNull(policyPort, "Policy port cannot be null");
    }

    /**
     * Updates the given fields of a policy; null fields keep their current value.
     *
     * @param id policy ID
     * @param name new name, or null
     * @param description new description, or null
     * @param methods new allowed methods, or null
     * @param kinds new event kinds, or null
     * @return future with the updated policy; fails with IdentityException if no field is given,
     *     the policy does not exist or the result is invalid
     */
    public CompletableFuture<Policy> execute(String id, String name, String description, List<String> methods,
                                             List<Integer> kinds) {
        // This is checked before any port call, so an empty update fails without contacting the
        // bunker.
        if (name == null && description == null && methods == null && kinds == null) {
            return CompletableFuture.failedFuture(new IdentityException(
                "At least one field must be updated (--name, --description, --method or --kind)"));
        }
        return policyPort.getPolicy(id).thenCompose(existing -> {
            if (existing.isEmpty()) {
                return CompletableFuture.failedFuture(new IdentityException("Policy not found: " + id));
            }
            Policy current = existing.get();
            // A null argument keeps the current value, but an empty list is applied as given;
            // empty kinds then means any event kind.
            Policy updated;
            try {
                // The ID and the attached key names always carry over; only the four given fields
                // can change.
                updated = new Policy(current.getId(),
                    name != null ? name : current.getName(),
                    description != null ? description : current.getDescription().orElse(null),
                    methods != null ? methods : current.getAllowedMethods(),
                    kinds != null ? kinds : current.getEventKinds(),
                    current.getKeyNames());
            } catch (IllegalArgumentException e) {
                // The rebuilt policy goes through the same constructor validation as a new one, so
                // an update can fail even when the stored policy was valid.
                return CompletableFuture.failedFuture(new IdentityException(e.getMessage(), e));
            }
            return policyPort.updatePolicy(updated);
        });
    }
}
