/*
 * Connects the domain AccessToken type to the bunker's token manager through the admin client. The
 * bunker works in Unix seconds and the domain in LocalDateTime, and both directions convert with
 * the system default zone. A time written and read back on the same machine therefore returns to
 * the same second. Any fraction of a second is lost, so 10:00:00.9 comes back as 10:00:00.
 */
package xyz.lanlevio.identity.infrastructure.bunker;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import xyz.lanlevio.identity.api.ports.TokenPort;
import xyz.lanlevio.identity.domain.AccessToken;
import xyz.lanlevio.nsecbunker.admin.NsecBunkerAdminClient;
import xyz.lanlevio.nsecbunker.core.model.BunkerToken;

/**
 * {@link TokenPort} backed by the bunker's token manager.
 *
 * <p>The bunker keeps times in Unix seconds; they are converted with the system default zone.
 */
public class BunkerTokenAdapter implements TokenPort {

    private final AdminClientAccess access;

    /**
     * Creates the adapter.
     *
     * @param clientSupplier supplies the connected admin client, or null when unavailable
     */
    public BunkerTokenAdapter(Supplier<NsecBunkerAdminClient> clientSupplier) {
        this.access = new AdminClientAccess(clientSupplier);
    }

    @Override
    public CompletableFuture<AccessToken> createToken(String keyName, String clientName, String policyId,
                                                      LocalDateTime expiresAt, Long maxUsage) {
        // A null expiry stays null, which means no expiry. For a local time that a DST shift skips
        // or repeats, atZone picks the offset as java.time defines it.
        Long expiresAtSeconds = expiresAt != null
            ? expiresAt.atZone(ZoneId.systemDefault()).toEpochSecond()
            : null;
        return access.call(client -> client.tokenManager()
                .createToken(keyName, clientName, policyId, expiresAtSeconds, maxUsage))
            .thenApply(BunkerTokenAdapter::toDomain);
    }

    @Override
    public CompletableFuture<List<AccessToken>> listTokens() {
        return access.call(client -> client.tokenManager().listTokens())
            .thenApply(tokens -> tokens.stream().map(BunkerTokenAdapter::toDomain).toList());
    }

    @Override
    public CompletableFuture<Boolean> revokeToken(String id) {
        // The bunker's Boolean result is passed through unchanged.
        return access.call(client -> client.tokenManager().revokeToken(id));
    }

    private static AccessToken toDomain(BunkerToken token) {
        return new AccessToken(token.id(), token.keyName(), token.clientName(), token.policyId(),
            toLocal(token.createdAt()), toLocal(token.expiresAt()), toLocal(token.lastUsedAt()),
            token.usageCount(), token.maxUsage(), token.revoked());
    }

    private static LocalDateTime toLocal(Long epochSeconds) {
        // Each time field passes through here, createdAt included, so a missing value from the
        // bunker stays null instead of failing.
        return epochSeconds != null
            ? LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSeconds), ZoneId.systemDefault())
            : null;
    }
}
