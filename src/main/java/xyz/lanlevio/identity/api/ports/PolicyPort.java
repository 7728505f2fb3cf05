package xyz.lanlevio.identity.api.ports;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.domain.Policy;

/**
 * Port for the authorization policies stored by the bunker.
 */
public interface PolicyPort {

    /**
     * Stores a new policy.
     *
     * @param policy the policy, without ID
     * @return future with the stored policy and its ID
     */
    CompletableFuture<Policy> createPolicy(Policy policy);

    /**
     * Lists the stored policies.
     *
     * @return future with the policies
     */
    CompletableFuture<List<Policy>> listPolicies();

    /**
     * Looks up a policy by ID.
     *
     * @param id policy ID
     * @return future with the policy, or empty if there is none
     */
    CompletableFuture<Optional<Policy>> getPolicy(String id);

    /**
     * Replaces the stored policy with the same ID.
     *
     * @param policy the new version
     * @return future with the stored policy
     */
    CompletableFuture<Policy> updatePolicy(Policy policy);

    /**
     * Deletes a policy.
     *
     * @param id policy ID
     * @return future with true if a policy was deleted
     */
    CompletableFuture<Boolean> deletePolicy(String id);

    /**
     * Attaches a policy to a key held by the bunker.
     *
     * @param policyId policy ID
     * @param keyName key name
     * @return future with the updated policy
     */
    CompletableFuture<Policy> attachPolicy(String policyId, String keyName);
}
