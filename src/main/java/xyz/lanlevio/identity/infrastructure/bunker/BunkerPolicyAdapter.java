package xyz.lanlevio.identity.infrastructure.bunker;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.domain.Policy;
import xyz.lanlevio.nsecbunker.admin.NsecBunkerAdminClient;
import xyz.lanlevio.nsecbunker.core.model.BunkerPolicy;

/**
 * {@link PolicyPort} backed by the bunker's policy manager.
 */
public class BunkerPolicyAdapter implements PolicyPort {

    private final AdminClientAccess access;

    /**
     * Creates the adapter.
     *
     * @param clientSupplier supplies the connected admin client, or null when unavailable
     */
    public BunkerPolicyAdapter(Supplier<NsecBunkerAdminClient> clientSupplier) {
        this.access = new AdminClientAccess(clientSupplier);
    }

    @Override
    public CompletableFuture<Policy> createPolicy(Policy policy) {
        // Only name, description, methods and kinds are sent, so the ID the policy ends up with is
        // the one in the bunker's reply. A missing description is sent as null.
        return access.call(client -> client.policyManager().createPolicy(policy.getName(),
                policy.getDescription().orElse(null), policy.getAllowedMethods(), policy.getEventKinds()))
            .thenApply(BunkerPolicyAdapter::toDomain);
    }

    @Override
    public CompletableFuture<List<Policy>> listPolicies() {
        return access.call(client -> client.policyManager().listPolicies())
            .thenApply(policies -> policies.stream().map(BunkerPolicyAdapter::toDomain).toList());
    }

    @Override
    public CompletableFuture<Optional<Policy>> getPolicy(String id) {
        // Loads every policy and keeps the first whose ID equals the argument exactly, so matching
        // is case-sensitive and gives empty when nothing matches.
        return listPolicies()
            .thenApply(policies -> policies.stream().filter(p -> p.getId().equals(id)).findFirst());
    }

    @Override
    public CompletableFuture<Policy> updatePolicy(Policy policy) {
        // Unlike createPolicy, the ID and key names are sent as well.
        BunkerPolicy bunkerPolicy = new BunkerPolicy(policy.getId(), policy.getName(),
            policy.getDescription().orElse(null), policy.getAllowedMethods(), policy.getEventKinds(),
            policy.getKeyNames());
        return access.call(client -> client.policyManager().updatePolicy(bunkerPolicy))
            .thenApply(BunkerPolicyAdapter::toDomain);
    }

    @Override
    public CompletableFuture<Boolean> deletePolicy(String id) {
        // The bunker's Boolean result is passed through unchanged.
        return access.call(client -> client.policyManager().deletePolicy(id));
    }

    @Override
    public CompletableFuture<Policy> attachPolicy(String policyId, String keyName) {
        return access.call(client -> client.policyManager().attachPolicy(policyId, keyName))
            .thenApply(BunkerPolicyAdapter::toDomain);
    }

    private static Policy toDomain(BunkerPolicy policy) {
        return new Policy(policy.id(), policy.name(), policy.description(), policy.methods(), policy.kinds(),
            policy.keyNames());
    }
}
