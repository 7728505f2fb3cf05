/*
 * Runs the local identity commands end to end with piped passwords, checking exit codes and
 * printed text: generate, list, export, import, delete, set-default and sign. generate wraps the
 * command with the password 'pw' entered twice and fails the test unless the exit is 0. field
 * pulls the value printed after a label from the last output. That value lets an exported key be
 * fed into a later import.
 */
package xyz.lanlevio.identity.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Runs the local identity commands end to end on a temporary store. */
class LocalCommandsTest extends CliTestSupport {

    /**
     * Builds the argument array with 'generate' in front. For example, generate("alice", "-d")
     * runs 'generate alice -d', to which --storage-dir is then appended, with 'pw' piped for entry
     * and confirmation.
     */
    private void generate(String... args) {
        String[] full = new String[args.length + 1];
        full[0] = "generate";
        System.arraycopy(args, 0, full, 1, args.length);
        assertEquals(0, runWithInput("pw\npw\n", full), err);
    }

    /**
     * label is a regex fragment, so callers escape parentheses. (?s) lets the pattern cross lines,
     * and the greedy prefix picks the last occurrence of the label, returning the non-space
     * characters after it. With no match, the whole output comes back, so a startsWith check
     * fails.
     */
    private String field(String label) {
        return out.replaceAll("(?s).*" + label + "\\s+(\\S+).*", "$1");
    }

    @Test
    void helpListsCommandsAndVersionIsPrinted() {
        assertEquals(0, run("--help"));
        for (String command : new String[] {"generate", "list", "export", "import", "delete", "set-default",
                "sign", "bunker"}) {
            assertTrue(out.contains(command), command);
        }
        assertEquals(0, run("--version"));
        assertTrue(out.contains("identity-cli 1.2.0-SNAPSHOT"), out);
    }

    @Test
    void listOnEmptyStoreSaysNoIdentities() {
        assertEquals(0, run("list"));
        assertTrue(out.contains("No identities found"), out);
    }

    @Test
    void generateStoresIdentitiesAndRefusesMismatchedConfirmation() {
        generate("alice", "-d");
        generate("bob");
        assertEquals(0, run("list"));
        // The heading counts both stored identities.
        assertTrue(out.contains("Identities (2)"), out);
        assertTrue(out.contains("alice  [DEFAULT]"), out);
        // bob is listed by name but without the marker, since only alice was generated with -d.
        assertTrue(out.contains("Name:       bob") && !out.contains("bob  [DEFAULT]"), out);

        // A confirmation that differs from the first entry exits 1 and stores nothing, as the
        // following list confirms.
        assertEquals(1, runWithInput("pw\nother\n", "generate", "carol"));
        assertTrue(err.contains("Error:"), err);
        run("list");
        assertFalse(out.contains("carol"), out);
    }

    @Test
    void exportPrintsNpubAndWithPasswordTheNsec() {
        generate("alice");
        assertEquals(0, run("export", "alice"));
        assertTrue(out.contains("npub1"), out);
        // Without -p only the public key is printed.
        assertFalse(out.contains("nsec1"), out);

        // The first piped line answers with 'y' and the second supplies the password.
        assertEquals(0, runWithInput("y\npw\n", "export", "alice", "-p"));
        assertTrue(field("Private Key \\(nsec - KEEP SECRET!\\):").startsWith("nsec1"), out);

        // The same export with the wrong password exits 1 with the decryption error.
        assertEquals(1, runWithInput("y\nwrong\n", "export", "alice", "-p"));
        assertTrue(err.contains("Failed to decrypt private key. Wrong password?"), err);
    }

    @Test
    void importRefusesDuplicatesAndInvalidKeysAndRestoresADeletedIdentity() {
        generate("alice");
        // Exports alice's keys so that the nsec and npub can be reused below.
        runWithInput("y\npw\n", "export", "alice", "-p");
        String npub = field("Public Key \\(npub - safe to share\\):");
        String nsec = field("Private Key \\(nsec - KEEP SECRET!\\):");

        // The same private key under another name is refused while the identity exists.
        assertEquals(1, runWithInput("pw\npw\n", "import", nsec, "-n", "copy"));
        assertTrue(err.contains("already exists"), err);

        assertEquals(0, run("delete", "alice", "-f"));
        // After the delete, the same key imports again under a new name and password and keeps its
        // npub.
        assertEquals(0, runWithInput("pw2\npw2\n", "import", nsec, "-n", "alice2"));
        assertTrue(out.contains("Public Key: " + npub), out);
        run("list");
        assertTrue(out.contains("alice2") && out.contains(npub), out);

        // Neither a malformed nsec nor 64 hex characters is accepted. The key is refused before
        // any password prompt, so 'password' never appears in standard output.
        for (String bad : new String[] {"nsec1notvalid", "a".repeat(64)}) {
            assertEquals(1, runWithInput("pw\npw\n", "import", bad, "-n", "x"));
            assertFalse(out.contains("password"), out);
        }
    }

    @Test
    void setDefaultMovesTheDefaultMarker() {
        generate("alice", "-d");
        generate("bob");
        // set-default moves the marker: bob gains it and alice loses it.
        assertEquals(0, run("set-default", "bob"));
        run("list");
        assertTrue(out.contains("bob  [DEFAULT]"), out);
        assertFalse(out.contains("alice  [DEFAULT]"), out);
    }

    @Test
    void signShowsEventDetailsAndRequiresContent() throws Exception {
        generate("alice");
        // The event JSON carries kind, content and an empty tags list.
        Path event = Files.writeString(tempDir.resolve("event.json"), "{\"kind\":1,\"content\":\"hello\",\"tags\":[]}");
        assertEquals(0, run("sign", event.toString()));
        assertTrue(out.contains("Name:       alice"), out);
        assertTrue(out.contains("Kind:    1") && out.contains("Content: hello"), out);

        // Rewriting the file without content makes sign exit 1 and name the missing field on
        // standard error.
        Files.writeString(event, "{\"kind\":1}");
        assertEquals(1, run("sign", event.toString()));
        assertTrue(err.contains("'content'"), err);
    }
}
