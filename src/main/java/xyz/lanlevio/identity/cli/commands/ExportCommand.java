/*
 * Prints an identity's public key and, with --private, decrypts and prints its private key in nsec
 * form. call resolves the identity through findIdentity, which falls back to the sole identity or
 * the stored default when nothing is named, and prints the npub taken from metadata. For a private
 * export it then asks for confirmation and a password, loads the key from the keys subdirectory
 * and encodes it to Bech32 through the nostr-java type. Once read, the password array is zeroed in
 * a finally block on every path. Exit code 0 means shown or cancelled; 1 means an error.
 */
package xyz.lanlevio.identity.cli.commands;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;

import xyz.lanlevio.identity.api.exceptions.IdentityStorageException;
import xyz.lanlevio.identity.api.exceptions.KeyNotFoundException;
import xyz.lanlevio.identity.cli.util.PasswordPrompt;
import xyz.lanlevio.identity.domain.PrivateKey;
import xyz.lanlevio.identity.storage.file.EncryptedFileStorage;
import xyz.lanlevio.identity.storage.file.IdentityMetadata;
import xyz.lanlevio.identity.storage.file.IdentityMetadataStore;

/**
 * Command to export an identity's keys.
 * <p>
 * By default, exports only the public key (npub). Private key export
 * requires --private flag and explicit confirmation.
 */
@CommandLine.Command(
    name = "export",
    description = "Export identity keys (npub/nsec)",
    mixinStandardHelpOptions = true
)
public class ExportCommand implements Callable<Integer> {

    /**
     * When absent, findIdentity can still pick an identity by count or by the stored default.
     */
    @CommandLine.Parameters(
        index = "0",
        description = "Identity name (optional if only one identity exists)",
        arity = "0..1"
    )
    private String name;

    @CommandLine.Option(
        names = "--id",
        description = "Identity ID (takes precedence over name)"
    )
    private String identityId;

    @CommandLine.Option(
        names = {"-p", "--private"},
        description = "Export private key (nsec) - KEEP SECRET!"
    )
    private boolean exportPrivate;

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

            if (identity == null) {
                return 1;
            }

            // The public key comes from metadata alone, so this part needs no password and still
            // works if the key file is missing.
            System.out.println("Identity: " + identity.getName());
            System.out.println("Public Key (npub - safe to share):");
            System.out.println("  " + identity.getPublicKey());

            if (exportPrivate) {
                System.out.println();
                System.out.println("⚠ WARNING: You are about to export your PRIVATE KEY!");
                System.out.println("  Never share your private key (nsec) with anyone.");
                System.out.println("  Anyone with your private key can control this identity.");
                System.out.println();

                // Defaults to false, so only an explicit yes proceeds. Declining returns 0 after
                // the public key has already been printed.
                boolean confirm = PasswordPrompt.promptForConfirmation(
                    "Do you really want to export the private key?",
                    false
                );

                if (!confirm) {
                    System.out.println("Export cancelled.");
                    return 0;
                }

                char[] password = PasswordPrompt.promptForPassword("Enter password: ");

                try {
                    // The password given here is what load uses to decrypt the stored key.
                    EncryptedFileStorage keyStorage = new EncryptedFileStorage(
                        Paths.get(storageDir, "keys"),
                        password
                    );

                    PrivateKey domainPrivateKey = keyStorage.load(identity.getIdentityId());
                    // The domain key is converted to the nostr-java type because the Bech32 nsec
                    // encoding is done there.
                    nostr.base.PrivateKey nostrPrivateKey = domainPrivateKey.toNostrJava();
                    String nsec = nostrPrivateKey.toBech32String();

                    System.out.println();
                    System.out.println("Private Key (nsec - KEEP SECRET!):");
                    System.out.println("  " + nsec);
                    System.out.println();
                    System.out.println("⚠ Store this private key securely (password manager, encrypted backup).");

                } catch (KeyNotFoundException e) {
                    // A missing key file gets its own message, separate from decryption failures,
                    // and ends with exit code 1.
                    System.err.println("Error: Private key not found for this identity.");
                    return 1;

                } catch (IdentityStorageException e) {
                    // Any other storage failure while opening or decrypting is reported as a
                    // likely wrong password, without the underlying message.
                    System.err.println("Error: Failed to decrypt private key. Wrong password?");
                    return 1;

                } finally {
                    // Zero password from memory
                    Arrays.fill(password, '\0');
                }
            }

            return 0;

        } catch (IdentityStorageException e) {
            // Reached by storage errors raised in findIdentity, such as load, listAll or
            // getDefault failing.
            System.err.println("Error loading identities: " + e.getMessage());
            return 1;
        } catch (Exception e) {
            System.err.println("Unexpected error: " + e.getMessage());
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Resolution order: a trimmed non-blank --id, then a case-insensitive name match (first in
     * listAll order), then the only identity if exactly one exists, then the stored default.
     * Example: with three identities, no arguments and a default set, the default is exported.
     * With no default, the available identities are listed and null is returned. Every null return
     * has printed its reason to stderr first.
     */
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

        // The empty check runs before the name match, so an empty store always gets the hint to
        // run generate.
        if (allIdentities.isEmpty()) {
            System.err.println("Error: No identities found. Create one with 'identity generate'");
            return null;
        }

        if (name != null && !name.trim().isEmpty()) {
            String searchName = name.trim();
            for (IdentityMetadata identity : allIdentities) {
                if (identity.getName().equalsIgnoreCase(searchName)) {
                    return identity;
                }
            }
            System.err.println("Error: Identity not found with name: " + name);
            return null;
        }

        // Priority 3: If only one identity exists, use it
        if (allIdentities.size() == 1) {
            return allIdentities.get(0);
        }

        // Priority 4: Try default identity
        IdentityMetadata defaultIdentity = metadataStore.getDefault();
        if (defaultIdentity != null) {
            return defaultIdentity;
        }

        // Multiple identities exist, user must specify which one
        System.err.println("Error: Multiple identities exist. Specify which one to export:");
        System.err.println("  identity export \"Name\"");
        System.err.println("  identity export --id <identity-id>");
        System.err.println();
        System.err.println("Available identities:");
        for (IdentityMetadata identity : allIdentities) {
            System.err.println("  - " + identity.getName() +
                             " (ID: " + identity.getIdentityId() + ")");
        }

        return null;
    }
}
