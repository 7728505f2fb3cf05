package xyz.lanlevio.identity.domain;

import java.time.LocalDateTime;
import java.util.Optional;

/**
 * An access token that lets a client use a bunker key, optionally under a policy.
 *
 * <p>Times are local date-times, as the commands show them.
 */
public final class AccessToken {

    private final String id;
    private final String keyName;
    private final String clientName;
    private final String policyId;
    private final LocalDateTime createdAt;
    private final LocalDateTime expiresAt;
    private final LocalDateTime lastUsedAt;
    private final long usageCount;
    /**
     * Boxed so that null means unlimited.
     */
    private final Long maxUsage;
    private final boolean revoked;

    /**
     * Creates a token.
     *
     * @param id token ID
     * @param keyName key the token grants access to
     * @param clientName client the token was issued to
     * @param policyId attached policy, or null
     * @param createdAt creation time
     * @param expiresAt expiry time, or null for none
     * @param lastUsedAt last use, or null
     * @param usageCount number of uses so far
     * @param maxUsage maximum number of uses, or null for unlimited
     * @param revoked whether the token was revoked
     */
    public AccessToken(String id, String keyName, String clientName, String policyId, LocalDateTime createdAt,
                       LocalDateTime expiresAt, LocalDateTime lastUsedAt, long usageCount, Long maxUsage,
                       boolean revoked) {
        this.id = id;
        this.keyName = keyName;
        this.clientName = clientName;
        this.policyId = policyId;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.lastUsedAt = lastUsedAt;
        this.usageCount = usageCount;
        this.maxUsage = maxUsage;
        this.revoked = revoked;
    }

    /**
     * Tells whether the token can still be used: not revoked, not past its expiry, and used fewer
     * times than its maximum.
     *
     * @return true if valid
     */
    public boolean isValid() {
        // The expiry is exclusive: the token is invalid from expiresAt on. With maxUsage 3 it is
        // valid while usageCount is 0, 1 or 2. now() uses the system default zone, so expiresAt
        // must be in that zone too.
        return !revoked
            && (expiresAt == null || LocalDateTime.now().isBefore(expiresAt))
            && (maxUsage == null || usageCount < maxUsage);
    }

    public String getId() {
        return id;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getClientName() {
        return clientName;
    }

    public Optional<String> getPolicyId() {
        return Optional.ofNullable(policyId);
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public Optional<LocalDateTime> getExpiresAt() {
        return Optional.ofNullable(expiresAt);
    }

    public Optional<LocalDateTime> getLastUsedAt() {
        return Optional.ofNullable(lastUsedAt);
    }

    public long getUsageCount() {
        return usageCount;
    }

    public Optional<Long> getMaxUsage() {
        return Optional.ofNullable(maxUsage);
    }

    public boolean isRevoked() {
        return revoked;
    }
}
