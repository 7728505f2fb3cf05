/*
 * Tests the profile and merchant commands against key 'shop', which is created in the bunker
 * before each test and whose hex public key is kept in hex. These commands take no --storage-dir,
 * so they run through runWithoutStorageDir. Each profile set merges into what was stored. The
 * merchant test walks through set, read-back, queries, disable and reactivation in that order,
 * each step relying on the state the previous one left.
 */
package xyz.lanlevio.identity.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs the profile and merchant commands against a key held by the stand-in bunker. */
class ProfileCommandsTest extends CliTestSupport {

    /**
     * Hex public key of 'shop', parsed from the create output.
     */
    private String hex;

    @BeforeEach
    void createKey() {
        configureBunker();
        hex = createBunkerKey("shop");
    }

    @Test
    void profileSetMergesAndGetShowsIt() {
        // A key with no profile yet exits 0 and reports that none exists.
        assertEquals(0, runWithoutStorageDir("profile", "get", hex));
        assertTrue(out.contains("No profile found"), out);
        assertEquals(0, runWithoutStorageDir("profile", "set", hex, "--name", "Shop", "--about", "Fresh bread"), err);
        // Setting only --website keeps the earlier name and about, as the following get shows.
        assertEquals(0, runWithoutStorageDir("profile", "set", hex, "--website", "https://shop.example"), err);
        assertEquals(0, runWithoutStorageDir("profile", "get", hex));
        assertTrue(out.contains("Name:     Shop") && out.contains("About:    Fresh bread")
            && out.contains("Website:  https://shop.example"), out);
        assertEquals(0, runWithoutStorageDir("profile", "get", hex, "--json"));
        // The --json output writes each field as "key": "value" with one space after the colon.
        assertTrue(out.contains("\"name\": \"Shop\",") && out.contains("\"about\": \"Fresh bread\","), out);
    }

    @Test
    void profileSetRefusesUnheldKeyMissingFieldsAndMalformedKey() {
        // A well-formed key that the bunker does not hold makes the update exit 1.
        assertEquals(1, runWithoutStorageDir("profile", "set", "a".repeat(64), "--name", "Shop"));
        assertTrue(err.contains("Error updating profile"), err);
        // set with no field option is refused.
        assertEquals(1, runWithoutStorageDir("profile", "set", hex));
        assertTrue(err.contains("At least one profile field"), err);
        // Dropping one character leaves 63 hex digits, which fails the length check.
        assertEquals(1, runWithoutStorageDir("profile", "set", hex.substring(1), "--name", "Shop"));
        assertTrue(err.contains("expected 64 hex characters"), err);
    }

    @Test
    void merchantSetGetQueriesDisableAndReactivate() {
        // is-merchant answers through both standard output and exit code: 'false' with exit 1
        // before any merchant data exists.
        assertEquals(1, runWithoutStorageDir("merchant", "is-merchant", hex));
        assertEquals("false", out.trim());
        // An unknown payment code only warns on standard error. The command still exits 0 and
        // keeps the known codes, which display as Lightning and Ecash.
        assertEquals(0, runWithoutStorageDir("merchant", "set", hex, "--categories", "bakery,cafe",
            "--payment-methods", "lightning,ecash,bogus"), err);
        assertTrue(err.contains("Unknown payment method code: bogus"), err);

        assertEquals(0, runWithoutStorageDir("merchant", "get", hex));
        assertTrue(out.contains("Categories:       bakery, cafe")
            && out.contains("Payment Methods:  Lightning, Ecash"), out);
        assertEquals(0, runWithoutStorageDir("merchant", "is-merchant", hex));
        assertEquals("true", out.trim());
        assertEquals(0, runWithoutStorageDir("merchant", "is-active", hex));
        assertEquals("true", out.trim());
        assertEquals(0, runWithoutStorageDir("merchant", "categories", hex));
        // Categories print one per line in the order given. \r is stripped so the check also holds
        // with Windows line endings.
        assertEquals("bakery\ncafe", out.trim().replace("\r", ""));
        assertEquals(0, runWithoutStorageDir("merchant", "payment-methods", hex, "--codes"));
        // --codes prints the lowercase codes instead of the display names.
        assertEquals("lightning\necash", out.trim().replace("\r", ""));

        // disable flips is-active to false with exit 1.
        assertEquals(0, runWithoutStorageDir("merchant", "disable", hex), err);
        assertEquals(1, runWithoutStorageDir("merchant", "is-active", hex));
        assertEquals("false", out.trim());

        // set with only --active reactivates the merchant without clearing the categories, which
        // is checked again below.
        assertEquals(0, runWithoutStorageDir("merchant", "set", hex, "--active"), err);
        assertTrue(out.contains("Active:           ✓ Yes"), out);
        assertEquals(0, runWithoutStorageDir("merchant", "is-active", hex));
        assertEquals("true", out.trim());
        assertEquals(0, runWithoutStorageDir("merchant", "categories", hex));
        assertEquals("bakery\ncafe", out.trim().replace("\r", ""));
    }

    @Test
    void merchantCommandsRefuseMalformedKey() {
        assertEquals(1, runWithoutStorageDir("merchant", "get", hex.substring(1)));
        assertTrue(err.contains("expected 64 hex characters"), err);
        // For a malformed key is-active exits 2, not 1, so a caller can tell it apart from an
        // inactive merchant, while get exits 1.
        assertEquals(2, runWithoutStorageDir("merchant", "is-active", hex.substring(1)));
    }
}
