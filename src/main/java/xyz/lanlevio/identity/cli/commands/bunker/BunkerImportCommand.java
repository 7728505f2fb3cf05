/*
 * Imports an existing Nostr private key into the configured bunker and records it as a local
 * identity. call requires bunker.properties and an injected connection port, then takes the key
 * from the argument or from a password prompt. It checks the key against the nsec and hex patterns
 * and optionally collects a passphrase. The trimmed key then goes to ImportIdentityToBunkerUseCase
 * together with the metadata store, and call waits on the result. The default is set afterwards,
 * and output reuses BunkerCreateCommand.printIdentity.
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
import java.util.regex.Pattern;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.application.usecases.bunker.ImportIdentityToBunkerUseCase;
import xyz.lanlevio.identity.cli.util.PasswordPrompt;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.storage.file.IdentityMetadataStore;

/**
 * Command to import an existing private key into nsecBunker.
 *
 * The key is validated, sent to the bunker and its public key is stored locally
 * as an identity.
 *
 * Example usage:
 * <pre>
 * identity bunker import --name "Imported Key"
 * identity bunker import --name "Work" --passphrase
 * </pre>
 */
@Command(
    name = "import",
    description = "Import an existing private key into nsecBunker",
    mixinStandardHelpOptions = true
)
public class BunkerImportCommand implements Callable<Integer> {

    private static final String CONFIG_FILE_NAME = "bunker.properties";

    // nsec pattern: starts with nsec, followed by bech32 chars
    private static final Pattern NSEC_PATTERN = Pattern.compile("^nsec1[qpzry9x8gf2tvdw0s3jn54khce6mua7l]{58}$");
    // Hex pattern: 64 hex chars
    private static final Pattern HEX_PATTERN = Pattern.compile("^[0-9a-fA-F]{64}$");

    /**
     * Optional; when missing or blank, call prompts for the key instead.
     */
    @Parameters(
        index = "0",
        description = "Private key to import (nsec or 64-char hex)",
        arity = "0..1"
    )
    private String nsec;

    /**
     * picocli rejects the command before call runs when --name is absent.
     */
    @Option(
        names = {"-n", "--name"},
        description = "Name/label for the imported identity",
        required = true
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

    private final BunkerConnectionPort connectionPort;

    /**
     * No-arg constructor used when the bunker is not configured.
     */
    public BunkerImportCommand() {
        this.connectionPort = null;
    }

    public BunkerImportCommand(BunkerConnectionPort connectionPort) {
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
            if (connectionPort == null) {
                System.err.println("Error: Bunker connection not available");
                System.err.println("Run 'identity bunker configure' first to set up bunker connection");
                return 1;
            }

            // Get nsec if not provided
            if (nsec == null || nsec.trim().isEmpty()) {
                System.out.println("Enter your private key (nsec or hex format):");
                System.out.println("WARNING: Your key will be transmitted to the bunker.");
                // The prompt's char array is zeroed after the String copy is made; that String is
                // what validation and the use case receive.
                char[] nsecChars = PasswordPrompt.promptForPassword("Private key: ");
                nsec = new String(nsecChars);
                Arrays.fill(nsecChars, '\0');
            }

            // Validate key format
            if (!isValidKeyFormat(nsec.trim())) {
                // The check runs on the trimmed key. It accepts nsec1 plus exactly 58 lowercase
                // characters from the bech32 alphabet, 63 in all, or exactly 64 hex digits in
                // either case; an uppercase nsec string fails both.
                System.err.println("Error: Invalid private key format");
                System.err.println("Expected: nsec1... (bech32) or 64-character hex string");
                return 1;
            }

            // Optionally prompt for passphrase
            String passphrase = null;
            if (usePassphrase) {
                System.out.println("Enter a passphrase to encrypt the key in the bunker:");
                char[] passphraseChars = PasswordPrompt.promptForNewPassword("Passphrase: ");
                passphrase = new String(passphraseChars);
                Arrays.fill(passphraseChars, '\0');
            }

            System.out.println("\nImporting identity to bunker...");
            System.out.println("  Key Name:   " + keyName);
            // The format label is chosen by prefix only, since the key has already passed
            // validation.
            System.out.println("  Key Format: " + (nsec.startsWith("nsec") ? "bech32 (nsec)" : "hex"));
            System.out.println("  Bunker:     " + truncatePubkey(config.getProperty("bunker.pubkey")));
            System.out.println("  Passphrase: " + (passphrase != null ? "yes" : "no"));

            IdentityMetadataStore metadataStore = new IdentityMetadataStore(Paths.get(storageDir));
            // The use case is given the connection port and this store; join waits for it, and any
            // failure arrives as a CompletionException handled below.
            BunkerIdentity identity = new ImportIdentityToBunkerUseCase(connectionPort, metadataStore)
                .execute(keyName, nsec.trim(), passphrase).join();
            // Runs only after the import has completed, and the same --set-default flag also
            // drives the status line printed next.
            if (setAsDefault) {
                metadataStore.setDefault(identity.getId());
            }

            BunkerCreateCommand.printIdentity("\n✓ Identity imported to bunker!", identity, setAsDefault);

            return 0;

        } catch (CompletionException e) {
            System.err.println("Error: " + e.getCause().getMessage());
            return 1;
        } catch (IOException e) {
            System.err.println("Error: " + e.getMessage());
            return 1;
        } catch (IllegalStateException e) {
            System.err.println("Error: " + e.getMessage());
            return 1;
        } catch (Exception e) {
            System.err.println("Unexpected error: " + e.getMessage());
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Validate that the key is in a valid format.
     */
    private boolean isValidKeyFormat(String key) {
        // Either pattern suffices; matches() needs the whole string to fit, so surrounding text or
        // a partial key fails.
        return NSEC_PATTERN.matcher(key).matches() || HEX_PATTERN.matcher(key).matches();
    }

    /**
     * Truncate a pubkey for display.
     */
    private String truncatePubkey(String pubkey) {
        if (pubkey == null) return "not set";
        if (pubkey.length() <= 20) return pubkey;
        // Same display rule as in BunkerCreateCommand: up to 20 characters unchanged, otherwise
        // the first 8 and last 8 joined by "...".
        return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
    }
}
