/*
 * Creates a new identity. It obtains a name from the argument or a prompt, reads a new password
 * and generates a fresh keypair. It then encrypts the private key into the keys subdirectory under
 * a random UUID and records the name, npub, creation time and default flag in the metadata store.
 * The key file is saved before the metadata, so metadata is written only once the encrypted key is
 * stored. The password array is zeroed in a finally block when the keypair work ends, whether it
 * succeeds or throws.
 */
package xyz.lanlevio.identity.cli.commands;

import java.nio.file.Paths;
import java.time.Instant;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;

import nostr.base.PrivateKey;
import nostr.base.PublicKey;

import picocli.CommandLine;

import xyz.lanlevio.identity.api.exceptions.IdentityStorageException;
import xyz.lanlevio.identity.cli.util.PasswordPrompt;
import xyz.lanlevio.identity.infrastructure.crypto.KeyGenerator;
import xyz.lanlevio.identity.storage.file.EncryptedFileStorage;
import xyz.lanlevio.identity.storage.file.IdentityMetadata;
import xyz.lanlevio.identity.storage.file.IdentityMetadataStore;

/**
 * Command to generate a new Nostr identity.
 * <p>
 * Creates a new keypair, encrypts the private key with a user-provided password,
 * and stores both the encrypted key and metadata locally.
 */
@CommandLine.Command(
    name = "generate",
    description = "Generate a new Nostr identity with encrypted storage",
    mixinStandardHelpOptions = true
)
public class GenerateCommand implements Callable<Integer> {

    @CommandLine.Parameters(
        index = "0",
        description = "Name/label for the identity",
        arity = "0..1"
    )
    private String name;

    /**
     * When set, the flag is both stored in the new metadata and applied through setDefault.
     */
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
            // Prompt for name if not provided
            if (name == null || name.trim().isEmpty()) {
                // The prompt runs only when the argument is missing or blank. A blank answer ends
                // with exit code 1 before any key is generated.
                name = PasswordPrompt.promptForText("Enter identity name: ");
                if (name == null || name.trim().isEmpty()) {
                    System.err.println("Error: Identity name is required");
                    return 1;
                }
            }

            // Prompt for password with confirmation
            System.out.println("Choose a password to encrypt your private key:");
            // This is read outside the inner try, so the finally zeroing applies only once a
            // password array exists.
            char[] password = PasswordPrompt.promptForNewPassword("Enter password: ");

            try {
                // Generate new keypair
                System.out.println("Generating keypair...");
                KeyGenerator.KeyPair keyPair = KeyGenerator.generateKeyPair();

                PrivateKey nostrPrivateKey = keyPair.privateKey();
                PublicKey nostrPublicKey = keyPair.publicKey();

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

                // Store public key metadata
                IdentityMetadataStore metadataStore = new IdentityMetadataStore(
                    Paths.get(storageDir)
                );

                System.out.println("Encrypting and storing private key...");
                // The random UUID, not the name, identifies both the encrypted key and the
                // metadata, so two identities may share a name.
                keyStorage.save(identityId, domainPrivateKey);

                // Create and save metadata
                String npub = nostrPublicKey.toBech32String();
                IdentityMetadata metadata = new IdentityMetadata(
                    identityId,
                    name.trim(),
                    npub,
                    Instant.now(),
                    setAsDefault
                );

                // This runs only after keyStorage.save has returned, since an exception there
                // skips it.
                metadataStore.save(metadata);
                if (setAsDefault) {
                    // Called after save, so the new entry is already stored when it is marked
                    // default.
                    metadataStore.setDefault(identityId);
                }

                System.out.println("\n✓ Identity generated successfully!");
                System.out.println("  Name:       " + name);
                System.out.println("  ID:         " + identityId);
                System.out.println("  Public Key: " + npub);
                if (setAsDefault) {
                    System.out.println("  Status:     DEFAULT");
                }
                System.out.println("\nYour private key is encrypted and stored at:");
                // The printed path is assembled here from storageDir, the ID and the ".enc"
                // suffix.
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
