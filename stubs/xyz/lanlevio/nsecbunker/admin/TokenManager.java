/*
 * Stand-in: part of the replacement for the nsecBunker admin client library, which cannot be had
 * here. See README.md ("stubs/").
 */
package xyz.lanlevio.nsecbunker.admin;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import nostr.util.NostrUtil;

import xyz.lanlevio.nsecbunker.core.model.BunkerToken;

/**
 * Manages the bunker's access tokens, stored with generated IDs.
 */
public class TokenManager {

    private final NsecBunkerAdminClient client;

    TokenManager(NsecBunkerAdminClient client) {
        this.client = client;
    }

    /**
     * Issues a token for a held key.
     *
     * @param keyName key the token grants access to
     * @param clientName client the token is issued to
     * @param policyId policy to apply, or null
     * @param expiresAt expiry in Unix seconds, or null
     * @param maxUsage maximum number of uses, or null
     * @return future with the token; fails with AdminException if the key or policy is unknown
     */
    public CompletableFuture<BunkerToken> createToken(String keyName, String clientName, String policyId,
                                                      Long expiresAt, Long maxUsage) {
        return client.request(store -> store.update(state -> {
            if (state.keys.stream().noneMatch(k -> k.name.equals(keyName))) {
                throw new AdminException("Key not found: " + keyName);
            }
            if (policyId != null && state.policies.stream().noneMatch(p -> p.id().equals(policyId))) {
                throw new AdminException("Policy not found: " + policyId);
            }
            BunkerToken token = new BunkerToken(NostrUtil.bytesToHex(NostrUtil.createRandomByteArray(16)),
                keyName, clientName, policyId, Instant.now().getEpochSecond(), expiresAt, null, 0, maxUsage, false);
            state.tokens.add(token);
            return token;
        }));
    }

    /**
     * Lists the issued tokens.
     *
     * @return future with the tokens
     */
    public CompletableFuture<List<BunkerToken>> listTokens() {
        return client.request(store -> store.read(state -> List.copyOf(state.tokens)));
    }

    /**
     * Revokes a token.
     *
     * @param tokenId token ID
     * @return future with true if the token exists and is now revoked
     */
    public CompletableFuture<Boolean> revokeToken(String tokenId) {
        return client.request(store -> store.update(state -> {
            for (int i = 0; i < state.tokens.size(); i++) {
                BunkerToken t = state.tokens.get(i);
                if (t.id().equals(tokenId)) {
                    state.tokens.set(i, new BunkerToken(t.id(), t.keyName(), t.clientName(), t.policyId(),
                        t.createdAt(), t.expiresAt(), t.lastUsedAt(), t.usageCount(), t.maxUsage(), true));
                    return true;
                }
            }
            return false;
        }));
    }
}
