/*
 * Loads identity metadata from the directory given by --storage-dir and prints one block per
 * identity, tagging the default one. An empty store prints a hint and exits with 0. Storage
 * failures print a short message, and other failures also print a stack trace; both exit with 1.
 */
package xyz.lanlevio.identity.cli.commands;

import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;

import xyz.lanlevio.identity.api.exceptions.IdentityStorageException;
import xyz.lanlevio.identity.storage.file.IdentityMetadata;
import xyz.lanlevio.identity.storage.file.IdentityMetadataStore;

/**
 * Command to list the stored identities.
 * <p>
 * Shows each identity's name, ID, public key (npub) and creation time, and marks the default.
 */
@CommandLine.Command(
    name = "list",
    aliases = {"ls"},
    description = "List stored identities",
    mixinStandardHelpOptions = true
)
public class ListCommand implements Callable<Integer> {

    // Attaching the system zone lets the formatter print values that carry no zone of their own.
    // Creation times therefore appear in the local time of the machine running the command.
    private static final DateTimeFormatter DATE_FORMAT =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    @CommandLine.Option(
        names = "--storage-dir",
        description = "Identity storage directory",
        defaultValue = "${env:HOME}/.cashu/identities"
    )
    private String storageDir;

    /**
     * Prints the identities oldest first; an empty store is not an error.
     */
    @Override
    public Integer call() {
        // The store is opened inside the try, so a failure while building it lands in the same
        // error paths as a failure while listing.
        try {
            IdentityMetadataStore metadataStore = new IdentityMetadataStore(Paths.get(storageDir));
            List<IdentityMetadata> identities = metadataStore.listAll();

            // Finding no identities is a normal result, so this path returns 0 and suggests the
            // command that creates one.
            if (identities.isEmpty()) {
                System.out.println("No identities found. Create one with 'identity generate'");
                return 0;
            }

            System.out.println("Identities (" + identities.size() + "):");
            for (IdentityMetadata identity : identities) {
                System.out.println();
                // The default marker goes on the name line, so the block keeps four lines whether
                // or not the identity is the default.
                System.out.println("  Name:       " + identity.getName()
                    + (identity.isDefault() ? "  [DEFAULT]" : ""));
                System.out.println("  ID:         " + identity.getIdentityId());
                System.out.println("  Public Key: " + identity.getPublicKey());
                System.out.println("  Created:    " + DATE_FORMAT.format(identity.getCreatedAt()));
            }

            return 0;

        } catch (IdentityStorageException e) {
            // This catch must come before the general one below, so storage failures get the short
            // message without a stack trace.
            System.err.println("Error loading identities: " + e.getMessage());
            return 1;
        } catch (Exception e) {
            System.err.println("Unexpected error: " + e.getMessage());
            e.printStackTrace();
            return 1;
        }
    }
}
