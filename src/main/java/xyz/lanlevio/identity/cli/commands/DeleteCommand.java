/*
 * Removes one stored identity chosen by ID or by name. call resolves the target through
 * findIdentity, shows its details and asks for confirmation unless forced. It then deletes the
 * encrypted key from the keys subdirectory and the metadata entry from the storage root. Both
 * stores are rooted at storageDir, so it must be the directory the identity was created in. Key
 * deletion is best-effort, while a failure deleting metadata ends the command with exit code 1.
 */
package xyz.lanlevio.identity.cli.commands;

import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;

import xyz.lanlevio.identity.api.exceptions.IdentityStorageException;
import xyz.lanlevio.identity.cli.util.PasswordPrompt;
import xyz.lanlevio.identity.storage.file.EncryptedFileStorage;
import xyz.lanlevio.identity.storage.file.IdentityMetadata;
import xyz.lanlevio.identity.storage.file.IdentityMetadataStore;

/**
 * Command to delete an identity.
 * <p>
 * Permanently deletes both the encrypted private key file and the identity metadata.
 * This action cannot be undone.
 * <p>
 * <b>SECURITY WARNING:</b> Deleting an identity destroys the private key.
 * Make sure you have backups if you want to recover the identity later.
 */
@CommandLine.Command(
    name = "delete",
    aliases = {"rm", "remove"},
    description = "Delete an identity (encrypted key + metadata)",
    mixinStandardHelpOptions = true
)
public class DeleteCommand implements Callable<Integer> {

    // Optional positional argument (arity 0..1), consulted only when --id is absent or blank.
    @CommandLine.Parameters(
        index = "0",
        description = "Identity name",
        arity = "0..1"
    )
    private String name;

    @CommandLine.Option(
        names = "--id",
        description = "Identity ID (takes precedence over name)"
    )
    private String identityId;

    @CommandLine.Option(
        names = {"-f", "--force"},
        description = "Skip confirmation prompt"
    )
    private boolean force;

    // Picocli expands the HOME environment variable when parsing; the encrypted keys are looked up
    // in the keys subfolder of this directory.
    @CommandLine.Option(
        names = "--storage-dir",
        description = "Identity storage directory",
        defaultValue = "${env:HOME}/.cashu/identities"
    )
    private String storageDir;

    @Override
    public Integer call() {
        try {
            IdentityMetadataStore metadataStore = new IdentityMetadataStore(Paths.get(storageDir));
            IdentityMetadata identity = findIdentity(metadataStore);

            // findIdentity has already printed the reason to stderr, so only the exit code is set
            // here.
            if (identity == null) {
                return 1;
            }

            // Confirm deletion unless --force
            if (!force) {
                System.out.println("You are about to delete this identity:");
                System.out.println("  Name:       " + identity.getName());
                System.out.println("  ID:         " + identity.getIdentityId());
                System.out.println("  Public Key: " + identity.getPublicKey());
                System.out.println();
                System.out.println("⚠ WARNING: This will permanently delete:");
                System.out.println("  - Encrypted private key");
                System.out.println("  - Identity metadata");
                System.out.println();
                System.out.println("  This action CANNOT be undone!");
                System.out.println();

                // The second argument is the default answer, so only an explicit yes proceeds.
                // Cancelling still exits with 0 because nothing failed.
                boolean confirm = PasswordPrompt.promptForConfirmation(
                    "Are you sure you want to delete this identity?",
                    false
                );

                if (!confirm) {
                    System.out.println("Deletion cancelled.");
                    return 0;
                }
            }

            // Delete the encrypted key file
            // The key storage requires a password; a placeholder is passed for deletion
            char[] dummyPassword = "dummy".toCharArray();
            // Any exception from opening or deleting the key file is caught here and only printed
            // as a warning, so the metadata below is still removed even when the key file is
            // absent.
            try {
                EncryptedFileStorage keyStorage = new EncryptedFileStorage(
                    Paths.get(storageDir, "keys"),
                    dummyPassword
                );
                keyStorage.delete(identity.getIdentityId());
            } catch (Exception e) {
                // Key file might not exist or deletion failed, continue with metadata deletion
                System.err.println("Warning: Could not delete private key file (may not exist): " + e.getMessage());
            }

            // Delete metadata
            metadataStore.delete(identity.getIdentityId());

            System.out.println("✓ Identity deleted successfully.");
            System.out.println("  Name: " + identity.getName());
            System.out.println("  ID:   " + identity.getIdentityId());

            return 0;

        } catch (IdentityStorageException e) {
            // Storage errors from findIdentity or metadataStore.delete land here. Any other
            // exception prints a stack trace below and also returns 1.
            System.err.println("Error deleting identity: " + e.getMessage());
            return 1;
        } catch (Exception e) {
            System.err.println("Unexpected error: " + e.getMessage());
            e.printStackTrace();
            return 1;
        }
    }

    // Resolves the target in strict order: a non-blank --id wins and is looked up after trimming;
    // otherwise a non-blank name is matched case-insensitively, and the first match in listAll
    // order wins. There is no fallback to a sole or default identity, so deletion always needs an
    // explicit choice. Every null return follows a message on stderr, which the caller turns into
    // exit code 1.
    private IdentityMetadata findIdentity(IdentityMetadataStore metadataStore)
            throws IdentityStorageException {
        // Priority 1: Identity ID
        if (identityId != null && !identityId.trim().isEmpty()) {
            IdentityMetadata identity = metadataStore.load(identityId.trim());
            if (identity == null) {
                System.err.println("Error: Identity not found with ID: " + identityId);
                return null;
            }
            return identity;
        }

        // Priority 2: Identity name
        List<IdentityMetadata> allIdentities = metadataStore.listAll();

        // The empty check runs before the name match, so a name given against an empty directory
        // gets this message rather than "not found".
        if (allIdentities.isEmpty()) {
            System.err.println("Error: No identities found.");
            return null;
        }

        if (name != null && !name.trim().isEmpty()) {
            String searchName = name.trim();
            for (IdentityMetadata identity : allIdentities) {
                // Example: a stored name "Alice" matches the argument "  alice " because the
                // search text is trimmed and compared ignoring case.
                if (identity.getName().equalsIgnoreCase(searchName)) {
                    return identity;
                }
            }
            System.err.println("Error: Identity not found with name: " + name);
            return null;
        }

        // If we get here, user didn't specify which identity to delete
        System.err.println("Error: Specify which identity to delete:");
        // Reached only when neither --id nor a name was given, even if exactly one identity
        // exists; the list below helps the user pick.
        System.err.println("  identity delete \"Name\"");
        System.err.println("  identity delete --id <identity-id>");
        System.err.println();
        System.err.println("Available identities:");
        for (IdentityMetadata identity : allIdentities) {
            System.err.println("  - " + identity.getName() +
                             " (ID: " + identity.getIdentityId() + ")");
        }

        return null;
    }
}
