/*
 * Stand-in: part of the replacement for the nsecBunker admin client library, which cannot be had
 * here. See README.md ("stubs/").
 */
package xyz.lanlevio.nsecbunker.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.nsecbunker.core.model.BunkerPolicy;

/**
 * Manages the bunker's authorization policies, stored with generated IDs.
 */
public class PolicyManager {

    private final NsecBunkerAdminClient client;

    PolicyManager(NsecBunkerAdminClient client) {
        this.client = client;
    }

    /**
     * Stores a new policy.
     *
     * @param name policy name
     * @param description description, or null
     * @param methods allowed NIP-46 methods
     * @param kinds allowed event kinds, empty for any
     * @return future with the stored policy and its ID
     */
    public CompletableFuture<BunkerPolicy> createPolicy(String name, String description, List<String> methods,
                                                        List<Integer> kinds) {
        return client.request(store -> store.update(state -> {
            BunkerPolicy policy = new BunkerPolicy(UUID.randomUUID().toString(), name, description,
                List.copyOf(methods), List.copyOf(kinds), List.of());
            state.policies.add(policy);
            return policy;
        }));
    }

    /**
     * Lists the stored policies.
     *
     * @return future with the policies
     */
    public CompletableFuture<List<BunkerPolicy>> listPolicies() {
        return client.request(store -> store.read(state -> List.copyOf(state.policies)));
    }

    /**
     * Replaces a stored policy with the same ID.
     *
     * @param policy the new version
     * @return future with the stored policy; fails with AdminException if the ID is unknown
     */
    public CompletableFuture<BunkerPolicy> updatePolicy(BunkerPolicy policy) {
        return client.request(store -> store.update(state -> {
            state.policies.set(indexOf(state, policy.id()), policy);
            return policy;
        }));
    }

    /**
     * Deletes a policy.
     *
     * @param policyId policy ID
     * @return future with true if a policy was deleted
     */
    public CompletableFuture<Boolean> deletePolicy(String policyId) {
        return client.request(store -> store.update(state -> state.policies.removeIf(p -> p.id().equals(policyId))));
    }

    /**
     * Attaches a policy to a held key.
     *
     * @param policyId policy ID
     * @param keyName key name
     * @return future with the updated policy; fails with AdminException if either is unknown
     */
    public CompletableFuture<BunkerPolicy> attachPolicy(String policyId, String keyName) {
        return client.request(store -> store.update(state -> {
            int index = indexOf(state, policyId);
            if (state.keys.stream().noneMatch(k -> k.name.equals(keyName))) {
                throw new AdminException("Key not found: " + keyName);
            }
            BunkerPolicy policy = state.policies.get(index);
            List<String> keyNames = new ArrayList<>(policy.keyNames());
            if (!keyNames.contains(keyName)) {
                keyNames.add(keyName);
            }
            BunkerPolicy attached = new BunkerPolicy(policy.id(), policy.name(), policy.description(),
                policy.methods(), policy.kinds(), keyNames);
            state.policies.set(index, attached);
            return attached;
        }));
    }

    private static int indexOf(BunkerStore.State state, String policyId) {
        for (int i = 0; i < state.policies.size(); i++) {
            if (state.policies.get(i).id().equals(policyId)) {
                return i;
            }
        }
        throw new AdminException("Policy not found: " + policyId);
    }
}
