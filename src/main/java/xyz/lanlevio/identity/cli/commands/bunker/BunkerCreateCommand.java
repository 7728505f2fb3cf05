/*
 * Creates a new key inside the configured bunker and records the resulting identity in the local
 * metadata store. call checks that bunker.properties exists and that a connection port was
 * injected, then gathers a key name and an optional passphrase. It waits on createKey and on the
 * store's save before optionally marking the identity as default. The config file is read only to
 * display the bunker key and relays. printIdentity is static so that the import command prints its
 * result the same way.
 */
package xyz.lanlevio.identity.cli.commands.bunker;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.cli.util.PasswordPrompt;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.storage.file.IdentityMetadataStore;

/**
 * Command to create a new identity directly in nsecBunker.
 *
 * The key is created in the bunker and its public key is stored locally as an
 * identity.
 *
 * Example usage:
 * <pre>
 * identity bunker create "My Identity"
 * identity bunker create "Work" --passphrase
 * </pre>
 */
@Command(
    name = "create",
    description = "Create a new identity in nsecBunker",
    mixinStandardHelpOptions = true
)
public class BunkerCreateCommand implements Callable<Integer> {

    private static final String CONFIG_FILE_NAME = "bunker.properties";

    @Parameters(
        index = "0",
        description = "Name/label for the identity",
        arity = "0..1"
    )
    private String keyName;

    @Option(
        names = {"-p", "--passphrase"},
        description = "Encrypt the key in the bunker with a passphrase"
    )
    private boolean usePassphrase;

    @Option(
        names = {"-d", "--set-default"},
        description = "Set this identity as the default"
    )
    private boolean setAsDefault;

    @Option(
        names = "--storage-dir",
        description = "Identity storage directory",
        defaultValue = "${env:HOME}/.cashu/identities"
    )
    private String storageDir;

    /**
     * Null when built through the no-arg constructor, in which case call stops with an error after
     * checking the config file.
     */
    private final BunkerConnectionPort connectionPort;

    /**
     * No-arg constructor used when the bunker is not configured.
     */
    public BunkerCreateCommand() {
        this.connectionPort = null;
    }

    public BunkerCreateCommand(BunkerConnectionPort connectionPort) {
        this.connectionPort = connectionPort;
    }

    @Override
    public Integer call() {
        try {
            // Load bunker configuration
            Path configFile = Paths.get(storageDir).resolve(CONFIG_FILE_NAME);
            if (!Files.exists(configFile)) {
                System.err.println("Error: Bunker not configured");
                System.err.println("Run 'identity bunker configure' first");
                return 1;
            }

            Properties config = new Properties();
            try (BufferedReader reader = Files.newBufferedReader(configFile)) {
                config.load(reader);
            }
            // Checked after the config file, so a missing file is reported first even when no port
            // exists.
            if (connectionPort == null) {
                System.err.println("Error: Bunker connection not available");
                System.err.println("Run 'identity bunker configure' first to set up bunker connection");
                return 1;
            }

            // Prompt for key name if not provided
            if (keyName == null || keyName.trim().isEmpty()) {
                // The prompt runs only when the argument is missing or blank; the name is passed
                // on as typed, untrimmed.
                keyName = PasswordPrompt.promptForText("Enter key name: ");
                if (keyName == null || keyName.trim().isEmpty()) {
                    System.err.println("Error: Key name is required");
                    return 1;
                }
            }

            // Optionally prompt for passphrase
            String passphrase = null;
            if (usePassphrase) {
                System.out.println("Enter a passphrase to encrypt the key in the bunker:");
                // The char array from promptForNewPassword is zeroed right after the String copy
                // is made, and that String is the form createKey takes.
                char[] passphraseChars = PasswordPrompt.promptForNewPassword("Passphrase: ");
                passphrase = new String(passphraseChars);
                Arrays.fill(passphraseChars, '\0');
            }

            System.out.println("\nCreating identity in bunker...");
            System.out.println("  Key Name:   " + keyName);
            System.out.println("  Bunker:     " + truncatePubkey(config.getProperty("bunker.pubkey")));
            System.out.println("  Relays:     " + config.getProperty("bunker.relays"));
            System.out.println("  Passphrase: " + (passphrase != null ? "yes" : "no"));

            // join blocks until the bunker answers; a failed future surfaces as
            // CompletionException, whose cause message is printed by the handler below.
            BunkerIdentity identity = connectionPort.createKey(keyName, passphrase).join();
            IdentityMetadataStore metadataStore = new IdentityMetadataStore(Paths.get(storageDir));
            // join makes setDefault run only after save has finished.
            metadataStore.save(identity).join();
            if (setAsDefault) {
                metadataStore.setDefault(identity.getId());
            }

            printIdentity("\n✓ Identity created in bunker!", identity, setAsDefault);

            return 0;

        } catch (CompletionException e) {
            // Prints the underlying failure from the bunker or store rather than the wrapper's
            // message.
            System.err.println("Error: " + e.getCause().getMessage());
            return 1;
        } catch (IOException e) {
            System.err.println("Error: " + e.getMessage());
            return 1;
        } catch (IllegalStateException e) {
            // IllegalStateException is reported the same way without a stack trace; any other
            // exception also prints its trace.
            System.err.println("Error: " + e.getMessage());
            return 1;
        } catch (Exception e) {
            System.err.println("Unexpected error: " + e.getMessage());
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Prints a bunker identity's name, npub, hex public key and lock state under a heading.
     */
    static void printIdentity(String heading, BunkerIdentity identity, boolean isDefault) {
        System.out.println(heading);
        System.out.println("  Name:       " + identity.getKeyName());
        System.out.println("  Public Key: " + identity.getPublicKey().toNpub());
        System.out.println("  Hex:        " + identity.getId());
        // isDefault only adds the status line; it does not change the stored default.
        System.out.println("  Locked:     " + (identity.isLocked() ? "yes" : "no"));
        if (isDefault) {
            System.out.println("  Status:     DEFAULT");
        }
    }

    /**
     * Truncate a pubkey for display.
     */
    private String truncatePubkey(String pubkey) {
        if (pubkey == null) return "not set";
        if (pubkey.length() <= 20) return pubkey;
        // Keys of 20 characters or fewer are shown whole; a 64-character hex key becomes its first
        // 8 and last 8 characters around "...", 19 characters in total.
        return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
    }
}
