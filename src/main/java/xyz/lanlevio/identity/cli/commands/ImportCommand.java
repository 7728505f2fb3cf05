/*
 * Imports an existing private key given as an nsec string. call checks the prefix, decodes the
 * Bech32 text to the hex form the nostr-java PrivateKey takes, and derives the public key and
 * npub. After getting a name, it refuses to continue if any stored identity already has the same
 * npub. Only then does it ask for a new password, encrypt the key under a fresh UUID in the keys
 * subdirectory and save the metadata, zeroing the password in a finally block. Every failure
 * prints to stderr and returns 1.
 */
package xyz.lanlevio.identity.cli.commands;

import java.nio.file.Paths;
import java.time.Instant;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;

import nostr.base.PrivateKey;
import nostr.base.PublicKey;
import nostr.crypto.bech32.Bech32;

import picocli.CommandLine;

import xyz.lanlevio.identity.api.exceptions.IdentityStorageException;
import xyz.lanlevio.identity.cli.util.PasswordPrompt;
import xyz.lanlevio.identity.infrastructure.crypto.KeyGenerator;
import xyz.lanlevio.identity.storage.file.EncryptedFileStorage;
import xyz.lanlevio.identity.storage.file.IdentityMetadata;
import xyz.lanlevio.identity.storage.file.IdentityMetadataStore;

/**
 * Command to import an existing Nostr identity from a private key.
 * <p>
 * Imports an identity from an nsec (Bech32-encoded private key).
 */
@CommandLine.Command(
    name = "import",
    description = "Import an existing Nostr identity from private key (nsec)",
    mixinStandardHelpOptions = true
)
public class ImportCommand implements Callable<Integer> {

    /**
     * No arity is given, so picocli treats this positional argument as required.
     */
    @CommandLine.Parameters(
        index = "0",
        description = "Private key in nsec format (bech32)"
    )
    private String nsecKey;

    /**
     * When absent or blank, call prompts for it after the key has been parsed.
     */
    @CommandLine.Option(
        names = {"-n", "--name"},
        description = "Name/label for the imported identity"
    )
    private String name;

    @CommandLine.Option(
        names = {"-d", "--set-default"},
        description = "Set this identity as the default"
    )
    private boolean setAsDefault;

    @CommandLine.Option(
        names = "--storage-dir",
        description = "Identity storage directory",
        defaultValue = "${env:HOME}/.cashu/identities"
    )
    private String storageDir;

    @Override
    public Integer call() {
        try {
            // Validate nsec format
            if (nsecKey == null || nsecKey.trim().isEmpty()) {
                // Picocli still accepts an empty or whitespace-only argument, which is rejected
                // here.
                System.err.println("Error: Private key (nsec) is required");
                return 1;
            }

            if (!nsecKey.startsWith("nsec1")) {
                // Only the prefix is checked here. Full Bech32 validity is left to the decode
                // below, whose error message is passed on.
                System.err.println("Error: Private key must be in nsec format (bech32)");
                System.err.println("Example: nsec1...");
                return 1;
            }

            // Parse private key from nsec
            PrivateKey nostrPrivateKey;
            try {
                // The PrivateKey constructor takes hex, so the nsec is decoded first
                nostrPrivateKey = new PrivateKey(Bech32.fromBech32(nsecKey.trim()));
            } catch (Exception e) {
                // Any exception from decoding or from the PrivateKey constructor counts as invalid
                // input and ends with exit code 1.
                System.err.println("Error: Invalid nsec format: " + e.getMessage());
                return 1;
            }

            // Derive public key
            PublicKey nostrPublicKey = KeyGenerator.derivePublicKey(nostrPrivateKey);
            // The npub is computed before any prompt, so an invalid key fails without asking for a
            // name or password. It is also the value compared against stored identities below.
            String npub = nostrPublicKey.toBech32String();

            // Prompt for name if not provided
            if (name == null || name.trim().isEmpty()) {
                name = PasswordPrompt.promptForText("Enter identity name: ");
                if (name == null || name.trim().isEmpty()) {
                    System.err.println("Error: Identity name is required");
                    return 1;
                }
            }

            // Check if this identity already exists
            IdentityMetadataStore metadataStore = new IdentityMetadataStore(
                Paths.get(storageDir)
            );

            // Duplicates are found by exact npub string equality across all stored metadata,
            // checked before the password prompt. Importing the same key under a different name is
            // therefore refused.
            for (IdentityMetadata existing : metadataStore.listAll()) {
                if (existing.getPublicKey().equals(npub)) {
                    System.err.println("Error: An identity with this public key already exists:");
                    System.err.println("  Name: " + existing.getName());
                    System.err.println("  ID:   " + existing.getIdentityId());
                    return 1;
                }
            }

            // Prompt for password
            System.out.println("Choose a password to encrypt your private key:");
            char[] password = PasswordPrompt.promptForNewPassword("Enter password: ");

            try {
                // Convert to domain types
                xyz.lanlevio.identity.domain.PrivateKey domainPrivateKey =
                    xyz.lanlevio.identity.domain.PrivateKey.fromNostrJava(nostrPrivateKey);
                xyz.lanlevio.identity.domain.PublicKey.fromNostrJava(nostrPublicKey);

                // Generate unique identity ID
                String identityId = UUID.randomUUID().toString();

                // Store encrypted private key
                EncryptedFileStorage keyStorage = new EncryptedFileStorage(
                    Paths.get(storageDir, "keys"),
                    password
                );

                System.out.println("Encrypting and storing private key...");
                // This is saved before the metadata, so an exception here leaves no metadata entry
                // for the new ID.
                keyStorage.save(identityId, domainPrivateKey);

                // Create and save metadata
                IdentityMetadata metadata = new IdentityMetadata(
                    identityId,
                    name.trim(),
                    npub,
                    Instant.now(),
                    setAsDefault
                );

                metadataStore.save(metadata);
                if (setAsDefault) {
                    // Called after save, so the new entry is already stored when it is marked
                    // default.
                    metadataStore.setDefault(identityId);
                }

                System.out.println("\n✓ Identity imported successfully!");
                System.out.println("  Name:       " + name);
                System.out.println("  ID:         " + identityId);
                System.out.println("  Public Key: " + npub);
                if (setAsDefault) {
                    System.out.println("  Status:     DEFAULT");
                }
                System.out.println("\nYour private key is encrypted and stored at:");
                System.out.println("  " + storageDir + "/keys/" + identityId + ".enc");

                return 0;

            } finally {
                // Zero password from memory
                Arrays.fill(password, '\0');
            }

        } catch (IdentityStorageException e) {
            System.err.println("Error storing identity: " + e.getMessage());
            return 1;
        } catch (IllegalStateException e) {
            // An IllegalStateException from any step in the try is shown as a plain message
            // without a stack trace.
            System.err.println("Error: " + e.getMessage());
            return 1;
        } catch (Exception e) {
            System.err.println("Unexpected error: " + e.getMessage());
            e.printStackTrace();
            return 1;
        }
    }
}
