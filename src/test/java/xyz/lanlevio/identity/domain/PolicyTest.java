/*
 * Checks that the Policy constructor throws IllegalArgumentException for each kind of invalid
 * input.
 */
package xyz.lanlevio.identity.domain;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Checks the rules a policy must satisfy to be created. */
class PolicyTest {

    @Test
    void rejectsBlankNameMissingOrUnknownMethodAndNegativeKind() {
        // A name of only whitespace counts as blank.
        assertThrows(IllegalArgumentException.class,
            () -> new Policy(null, " ", null, List.of("sign_event"), null, null));
        // An empty method list is refused.
        assertThrows(IllegalArgumentException.class, () -> new Policy(null, "p", null, List.of(), null, null));
        // One unknown method fails the whole list, even next to a valid one.
        assertThrows(IllegalArgumentException.class,
            () -> new Policy(null, "p", null, List.of("sign_event", "teleport"), null, null));
        // A single negative kind among valid ones fails the policy.
        assertThrows(IllegalArgumentException.class,
            () -> new Policy(null, "p", null, List.of("sign_event"), List.of(1, -1), null));
    }
}
