/*
 * Runs the bunker subcommands through CliTestSupport, where every run appends the temporary
 * --storage-dir and captures standard output and error into out and err. Each test checks exit
 * codes and matches padded labels in the printed text, so any change to output wording or
 * alignment breaks these tests. Most tests start with configureBunker, which saves the bunker
 * settings in the storage directory for the later runs in the same test.
 */
package xyz.lanlevio.identity.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;

import xyz.lanlevio.identity.infrastructure.crypto.KeyGenerator;

/** Runs the bunker commands end to end against the stand-in bunker. */
class BunkerCommandsTest extends CliTestSupport {

    @Test
    void configureSavesAnOwnerOnlyFileAndStatusReportsAHealthyEmptyBunker() throws Exception {
        configureBunker();
        // The settings file must allow only its owner to read and write it.
        // getPosixFilePermissions throws on file systems without POSIX attributes, so this check
        // needs one.
        assertEquals("rw-------", PosixFilePermissions.toString(
            Files.getPosixFilePermissions(storageDir().resolve("bunker.properties"))));
        // err is passed as the failure message, so a non-zero exit shows the command's error
        // output.
        assertEquals(0, run("bunker", "status"), err);
        // Labels are padded to fixed widths, so the exact spacing is part of what is checked.
        assertTrue(out.contains("State:   CONNECTED") && out.contains("Health:  healthy"), out);
        assertTrue(out.contains("Keys:    0"), out);
    }

    @Test
    void statusAndKeyLookupFailOnAnUnusableRelay() {
        // The exit code of configure is not checked here. The test only requires that later
        // commands that reach the bunker fail with the relay error.
        run("bunker", "configure", "--bunker-pubkey", BUNKER_PUBKEY, "--relay", "http://x", "--generate-client-key");
        assertEquals(1, run("bunker", "status"));
        assertTrue(err.contains("Invalid relay URL: http://x"), err);
        // Token creation also looks up the key in the bunker, so it hits the same relay check and
        // exits 1.
        assertEquals(1, run("bunker", "token", "create", "shop", "--client", "app"));
        assertTrue(err.contains("Invalid relay URL: http://x"), err);
    }

    @Test
    void createStoresTheKeyLocallyAsDefault() {
        configureBunker();
        assertEquals(0, run("bunker", "create", "shop", "-d"), err);
        // The (?s) flag lets .* span lines, so the whole output collapses to the 64 hex digits
        // after 'Hex:'. If nothing matches, the output comes back unchanged and the next assertion
        // fails.
        String hex = out.replaceAll("(?s).*Hex:\\s+([0-9a-f]{64}).*", "$1");
        assertTrue(out.contains("Public Key: npub1"), out);
        assertTrue(hex.matches("[0-9a-f]{64}"), out);

        // The local list shows the bunker key under its name with the default marker from -d, and
        // its hex as the ID.
        run("list");
        assertTrue(out.contains("shop  [DEFAULT]") && out.contains("ID:         " + hex), out);
        // The bunker's key count has gone from 0 to 1.
        run("bunker", "status");
        assertTrue(out.contains("Keys:    1"), out);
    }

    @Test
    void passphraseKeyStartsLockedAndUnlocksOnlyWithItsPassphrase() {
        configureBunker();
        // The passphrase is piped twice, once for entry and once for confirmation.
        assertEquals(0, runWithInput("secret\nsecret\n", "bunker", "create", "vault", "-p"), err);
        assertTrue(out.contains("Locked:     yes"), out);

        // A single wrong line is enough input; the unlock exits 1 and hints at the passphrase.
        assertEquals(1, runWithInput("wrong\n", "bunker", "unlock", "vault"));
        assertTrue(err.contains("Wrong passphrase?"), err);
        assertEquals(0, runWithInput("secret\n", "bunker", "unlock", "vault"), err);
    }

    @Test
    void importStoresTheKeyAndRefusesTakenNamesAndMalformedKeys() {
        configureBunker();
        KeyGenerator.KeyPair pair = KeyGenerator.generateKeyPair();
        assertEquals(0, run("bunker", "import", pair.privateKey().toBech32String(), "-n", "imported"), err);
        assertTrue(out.contains("Public Key: " + pair.publicKey().toBech32String()), out);
        run("list");
        assertTrue(out.contains("imported"), out);

        String other = KeyGenerator.generateKeyPair().privateKey().toBech32String();
        // 'Imported' differs from 'imported' only in case, yet counts as taken, and the error
        // echoes the name as typed.
        assertEquals(1, run("bunker", "import", other, "-n", "Imported"));
        assertTrue(err.contains("key name 'Imported' already exists"), err);

        assertEquals(1, run("bunker", "import", "nsec1notakey", "-n", "bad"));
        assertTrue(err.contains("Invalid private key format"), err);
    }

    @Test
    void disconnectWithClearConfigLeavesTheBunkerUnconfigured() {
        configureBunker();
        // With --clear-config the saved settings go away, so the status run afterwards fails and
        // says the bunker is not configured.
        assertEquals(0, run("bunker", "disconnect", "--clear-config", "-f"), err);
        // Only a non-zero exit is required here, not a particular code.
        assertNotEquals(0, run("bunker", "status"));
        assertTrue(err.contains("not configured"), err);
    }
}
