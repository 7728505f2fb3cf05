/*
 * Marks one stored identity as the default by resolving it through findIdentity and passing its ID
 * to the metadata store's setDefault. The identity must be named explicitly by --id or by name;
 * there is no fallback to a sole identity. On success it prints the identity's details and returns
 * 0, and any lookup or storage error returns 1.
 */
package xyz.lanlevio.identity.cli.commands;

import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;

import xyz.lanlevio.identity.api.exceptions.IdentityStorageException;
import xyz.lanlevio.identity.storage.file.IdentityMetadata;
import xyz.lanlevio.identity.storage.file.IdentityMetadataStore;

/**
 * Command to set the default identity.
 * <p>
 * The default identity is used when no specific identity is requested
 * by name or ID.
 */
@CommandLine.Command(
    name = "set-default",
    aliases = {"default"},
    description = "Set the default identity",
    mixinStandardHelpOptions = true
)
public class SetDefaultCommand implements Callable<Integer> {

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

    // Must point at the directory the identities were created in; picocli expands HOME when
    // parsing.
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

            // Only the resolved ID is passed, so the same call is made whether the identity was
            // found by --id or by name.
            metadataStore.setDefault(identity.getIdentityId());

            System.out.println("✓ Default identity set:");
            System.out.println("  Name:       " + identity.getName());
            System.out.println("  ID:         " + identity.getIdentityId());
            System.out.println("  Public Key: " + identity.getPublicKey());

            return 0;

        } catch (IdentityStorageException e) {
            System.err.println("Error setting default identity: " + e.getMessage());
            return 1;
        } catch (Exception e) {
            System.err.println("Unexpected error: " + e.getMessage());
            e.printStackTrace();
            return 1;
        }
    }

    // Same order as the other commands: a trimmed non-blank --id wins, otherwise a
    // case-insensitive name match, and the first match in listAll order is taken. Example: with
    // identities "Work" and "work", the argument "WORK" selects whichever listAll returns first. A
    // null return always follows a message on stderr.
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

        // The empty store is reported before any name lookup is attempted.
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

        // If we get here, user didn't specify which identity
        System.err.println("Error: Specify which identity to set as default:");
        System.err.println("  identity set-default \"Name\"");
        System.err.println("  identity set-default --id <identity-id>");
        System.err.println();
        System.err.println("Available identities:");
        for (IdentityMetadata identity : allIdentities) {
            System.err.println("  - " + identity.getName() +
                             " (ID: " + identity.getIdentityId() + ")");
        }

        return null;
    }
}
