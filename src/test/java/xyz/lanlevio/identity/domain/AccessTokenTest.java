/*
 * Checks AccessToken.isValid across revocation, expiry time and usage limit.
 */
package xyz.lanlevio.identity.domain;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

/** Checks when an access token counts as valid. */
class AccessTokenTest {

    /**
     * Builds a token with fixed names and null for the unused fields, so only expiry, usage count,
     * maximum and the revoked flag vary.
     */
    private static AccessToken token(LocalDateTime expiresAt, long usage, Long max, boolean revoked) {
        return new AccessToken("t", "shop", "app", null, LocalDateTime.now(), expiresAt, null, usage, max, revoked);
    }

    @Test
    void validOnlyWhenNotRevokedExpiredOrUsedUp() {
        LocalDateTime later = LocalDateTime.now().plusHours(1);
        assertTrue(token(later, 4, 5L, false).isValid());
        assertTrue(token(null, 100, null, false).isValid());
        assertFalse(token(later, 0, 5L, true).isValid());
        assertFalse(token(LocalDateTime.now().minusSeconds(1), 0, null, false).isValid());
        // Usage equal to the maximum counts as used up: 4 of 5 is valid, 5 of 5 is not. A null
        // expiry or null maximum means no limit, as the second case shows.
        assertFalse(token(null, 5, 5L, false).isValid());
    }
}
