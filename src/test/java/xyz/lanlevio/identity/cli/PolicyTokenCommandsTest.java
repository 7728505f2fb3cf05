/*
 * Covers the bunker policy and token subcommands through the CLI, with a configured bunker holding
 * one key named 'shop'. createPolicy prepares that state and returns the new policy's ID parsed
 * from the printed output. Later update, attach, delete and token commands receive that ID, so
 * every test here depends on create printing an 'ID:' line.
 */
package xyz.lanlevio.identity.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Runs the bunker policy and token commands against the stand-in bunker. */
class PolicyTokenCommandsTest extends CliTestSupport {

    /**
     * Configures the bunker, creates key 'shop' and creates policy 'signer' allowing two methods
     * for kinds 1 and 7. Methods and kinds are passed as comma-separated lists.
     */
    private String createPolicy() {
        configureBunker();
        createBunkerKey("shop");
        assertEquals(0, run("bunker", "policy", "create", "signer", "--method", "sign_event,get_public_key",
            "--kind", "1,7"), err);
        return idIn(out);
    }

    /**
     * Takes the non-space token after the last 'ID:' label. For token create this is the token's
     * ID. If nothing matches, the whole output is returned.
     */
    private static String idIn(String output) {
        return output.replaceAll("(?s).*ID:\\s+(\\S+).*", "$1");
    }

    @Test
    void policyCreateListUpdateAttachDelete() {
        String id = createPolicy();
        assertEquals(0, run("bunker", "policy", "list"));
        // Kinds are listed comma-and-space separated: '1,7' on the command line prints as '1, 7'.
        assertTrue(out.contains("ID:          " + id) && out.contains("Kinds:       1, 7"), out);
        assertEquals(0, run("bunker", "policy", "list", "--json"));
        // The JSON form prints each field with a space on both sides of the colon.
        assertTrue(out.contains("\"id\" : \"" + id + "\"") && out.contains("\"sign_event\""), out);

        // update with only --name changes the name and keeps the methods, as the list after the
        // attach shows.
        assertEquals(0, run("bunker", "policy", "update", id, "--name", "writer"), err);
        assertEquals(0, run("bunker", "policy", "attach", id, "shop"), err);
        run("bunker", "policy", "list");
        assertTrue(out.contains("Name:        writer") && out.contains("Keys:        shop")
            && out.contains("Methods:     sign_event, get_public_key"), out);
        // Attaching the policy to a key the bunker does not hold exits 1.
        assertEquals(1, run("bunker", "policy", "attach", id, "ghost"));
        assertTrue(err.contains("Key not found"), err);

        assertEquals(0, run("bunker", "policy", "delete", id), err);
        run("bunker", "policy", "list");
        assertTrue(out.contains("No policies found."), out);
        // A second delete of the same ID finds nothing and exits 1.
        assertEquals(1, run("bunker", "policy", "delete", id));
        assertTrue(err.contains("Policy not found"), err);
    }

    @Test
    void policyUpdateRefusesNoFieldAndUnknownPolicy() {
        String id = createPolicy();
        // update with no field option is refused.
        assertEquals(1, run("bunker", "policy", "update", id));
        assertTrue(err.contains("At least one field"), err);
        assertEquals(1, run("bunker", "policy", "update", "nope", "--name", "x"));
        assertTrue(err.contains("Policy not found: nope"), err);
        // Method names are checked against a known set, and 'teleport' is not in it.
        assertEquals(1, run("bunker", "policy", "update", id, "--method", "teleport"));
        assertTrue(err.contains("Unknown method"), err);
    }

    @Test
    void tokenCreateListShowRevokeStats() {
        String policyId = createPolicy();
        // The token is bound to key 'shop', client 'app' and the policy just created.
        assertEquals(0, run("bunker", "token", "create", "shop", "--client", "app", "--policy", policyId), err);
        String id = idIn(out);
        assertEquals(0, run("bunker", "token", "list"));
        assertTrue(out.contains("ID:     " + id) && out.contains("Client: app"), out);
        assertEquals(0, run("bunker", "token", "show", id));
        assertTrue(out.contains("Status:      Valid") && out.contains("Policy:      " + policyId), out);

        // After revoke, show reports Revoked, and stats counts the single token as 0 valid, 1
        // revoked and 0 expired.
        assertEquals(0, run("bunker", "token", "revoke", id), err);
        run("bunker", "token", "show", id);
        assertTrue(out.contains("Status:      Revoked"), out);
        assertEquals(0, run("bunker", "token", "stats"));
        assertTrue(out.contains("Total:   1") && out.contains("Valid:   0") && out.contains("Revoked: 1")
            && out.contains("Expired: 0"), out);
        // An unknown token ID cannot be revoked.
        assertEquals(1, run("bunker", "token", "revoke", "nope"));
        assertTrue(err.contains("Token not found"), err);
    }

    @Test
    void tokenCreateRefusesUnknownKeyOrPolicyAndNonPositiveLimits() {
        String policyId = createPolicy();
        // Each refused create leaves no token behind, as the empty list below confirms. Limits of
        // 0 count as non-positive.
        assertEquals(1, run("bunker", "token", "create", "ghost", "--client", "app"));
        assertTrue(err.contains("Key not found in bunker: ghost"), err);
        assertEquals(1, run("bunker", "token", "create", "shop", "--client", "app", "--policy", "nope"));
        assertTrue(err.contains("Policy not found: nope"), err);
        assertEquals(1, run("bunker", "token", "create", "shop", "--client", "app", "--expires-in-hours", "0"));
        assertTrue(err.contains("Expiry hours must be positive"), err);
        assertEquals(1, run("bunker", "token", "create", "shop", "--client", "app", "--max-usage", "0"));
        assertTrue(err.contains("Max usage must be positive"), err);
        run("bunker", "token", "list");
        assertTrue(out.contains("No tokens found."), out);
        // With positive limits of 1 hour and 5 uses, the same create succeeds.
        assertEquals(0, run("bunker", "token", "create", "shop", "--client", "app", "--policy", policyId,
            "--expires-in-hours", "1", "--max-usage", "5"), err);
    }

    @Test
    void commandsWithoutConfiguredBunkerExitOne() {
        // The storage directory has no bunker settings in this test, so the command exits 1 and
        // points to the configure command.
        assertEquals(1, run("bunker", "token", "list"));
        assertTrue(err.contains("identity bunker configure"), err);
    }
}
