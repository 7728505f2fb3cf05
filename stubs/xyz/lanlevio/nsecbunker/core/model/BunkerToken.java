/*
 * Stand-in: part of the replacement for the nsecBunker admin client library, which cannot be had
 * here. See README.md ("stubs/").
 */
package xyz.lanlevio.nsecbunker.core.model;

/**
 * An access token stored by the bunker. Times are Unix seconds.
 *
 * @param id generated token ID
 * @param keyName key the token grants access to
 * @param clientName client the token was issued to
 * @param policyId attached policy, or null
 * @param createdAt creation time
 * @param expiresAt expiry time, or null
 * @param lastUsedAt last use, or null
 * @param usageCount number of uses
 * @param maxUsage maximum number of uses, or null
 * @param revoked whether the token was revoked
 */
public record BunkerToken(String id, String keyName, String clientName, String policyId, long createdAt,
                          Long expiresAt, Long lastUsedAt, long usageCount, Long maxUsage, boolean revoked) {
}
