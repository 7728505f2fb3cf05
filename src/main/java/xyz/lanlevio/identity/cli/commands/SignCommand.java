/*
 * Reads a Nostr event as JSON from a file argument or from standard input, checks that it has kind
 * and content fields, and picks a stored identity. It then prints a plain-text report pairing the
 * two, either to standard output or to a file; nothing is signed. call drives the whole run and
 * returns 0 on success, or 1 after printing an error to standard error. findIdentity resolves the
 * identity from the options in a fixed order of precedence. The identity store is built from
 * storageDir on each run and is used only within that call.
 */
package xyz.lanlevio.identity.cli.commands;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

import xyz.lanlevio.identity.api.exceptions.IdentityStorageException;
import xyz.lanlevio.identity.storage.file.IdentityMetadata;
import xyz.lanlevio.identity.storage.file.IdentityMetadataStore;

/**
 * Command to prepare and validate Nostr events.
 *
 * NOTE: This command does not sign events. It validates the event structure
 * and associates the event with an identity.
 */
@Command(
    name = "sign",
    description = "Prepare and validate Nostr events (signing support planned)",
    mixinStandardHelpOptions = true
)
public class SignCommand implements Callable<Integer> {

    /**
     * Optional positional path; when it is absent, call reads the event from standard input until
     * end of stream instead.
     */
    @Parameters(
        index = "0",
        description = "Path to event JSON file (or read from stdin if not provided)",
        arity = "0..1"
    )
    private String eventFile;

    @Option(
        names = {"-i", "--identity"},
        description = "Identity name to use for the event"
    )
    private String identityName;

    /**
     * When non-blank this wins over identityName, and the lookup then skips listing the store.
     */
    @Option(
        names = "--id",
        description = "Identity ID (takes precedence over name)"
    )
    private String identityId;

    @Option(
        names = {"-o", "--output"},
        description = "Output file (default: stdout)"
    )
    private String outputFile;

    /**
     * picocli expands the HOME environment variable when filling the default, so the store lives
     * under the user's home directory unless overridden.
     */
    @Option(
        names = "--storage-dir",
        description = "Identity storage directory",
        defaultValue = "${env:HOME}/.cashu/identities"
    )
    private String storageDir;

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public Integer call() {
        // Notices go to standard error so that, without -o, standard output carries only the
        // report.
        System.err.println("⚠ NOTE: SignCommand is currently a preview feature.");
        System.err.println("Full cryptographic signing support is planned for a future release.");
        System.err.println("This command validates event structure and associates it with an identity.");
        System.err.println();

        try {
            // Read event JSON
            String eventJson;
            if (eventFile != null) {
                Path path = Paths.get(eventFile);
                // A missing file is reported here with exit code 1 rather than surfacing as an
                // exception in the generic handler.
                if (!Files.exists(path)) {
                    System.err.println("Error: File not found: " + eventFile);
                    return 1;
                }
                eventJson = Files.readString(path);
            } else {
                // Bytes are decoded with the platform default charset; an empty or all-whitespace
                // input is rejected by the check below.
                eventJson = new String(System.in.readAllBytes());
            }

            if (eventJson == null || eventJson.trim().isEmpty()) {
                System.err.println("Error: No event data provided");
                return 1;
            }

            // Parse event JSON
            JsonNode eventNode = objectMapper.readTree(eventJson);

            // Validate event structure
            if (!eventNode.has("kind")) {
                // has only tests for the field name, so any JSON that is not an object fails here,
                // while values of any type pass.
                System.err.println("Error: Event must have 'kind' field");
                return 1;
            }

            if (!eventNode.has("content")) {
                System.err.println("Error: Event must have 'content' field");
                return 1;
            }

            // Load identity
            IdentityMetadataStore metadataStore = new IdentityMetadataStore(Paths.get(storageDir));
            // findIdentity has already printed the reason when it returns null, so call only sets
            // the exit code.
            IdentityMetadata identity = findIdentity(metadataStore);

            if (identity == null) {
                return 1;
            }

            // Build output with event and identity info
            StringBuilder output = new StringBuilder();
            output.append("Event prepared for signing:\n\n");
            output.append("Identity:\n");
            output.append("  Name:       ").append(identity.getName()).append("\n");
            output.append("  Public Key: ").append(identity.getPublicKey()).append("\n");
            output.append("\n");
            output.append("Event Details:\n");
            output.append("  Kind:    ").append(eventNode.get("kind").asInt()).append("\n");
            // Content is shown cut to 50 characters by truncate; the tag count is the element
            // count of tags and appears only when that field exists.
            output.append("  Content: ").append(truncate(eventNode.get("content").asText(), 50)).append("\n");
            if (eventNode.has("tags")) {
                output.append("  Tags:    ").append(eventNode.get("tags").size()).append(" tag(s)\n");
            }
            output.append("\n");
            output.append("To sign this event, you can:\n");
            output.append("1. Use a Nostr client that supports event signing\n");
            output.append("2. Export your private key: identity export --private\n");
            output.append("3. Import into a signing tool\n");

            // Output result
            if (outputFile != null) {
                // The report replaces any existing file at that path, and the confirmation goes to
                // standard error.
                Files.writeString(Paths.get(outputFile), output.toString());
                System.err.println("✓ Event information written to: " + outputFile);
            } else {
                System.out.println(output.toString());
            }

            return 0;

        } catch (IdentityStorageException e) {
            // Raised by the identity store while loading or listing; JSON parse errors and I/O
            // failures fall through to the generic handler below.
            System.err.println("Error loading identities: " + e.getMessage());
            return 1;
        } catch (Exception e) {
            System.err.println("Unexpected error: " + e.getMessage());
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Find identity to use for the event.
     */
    private IdentityMetadata findIdentity(IdentityMetadataStore metadataStore) throws IdentityStorageException {
        // If ID is specified, find by ID
        if (identityId != null && !identityId.trim().isEmpty()) {
            // The trimmed ID is used for the lookup, but the error echoes the value as typed.
            IdentityMetadata identity = metadataStore.load(identityId.trim());
            if (identity == null) {
                System.err.println("Error: Identity not found with ID: " + identityId);
                return null;
            }
            return identity;
        }

        // Get all identities
        List<IdentityMetadata> allIdentities = metadataStore.listAll();
        // An empty store ends the search before the name is considered, with a hint to generate an
        // identity.
        if (allIdentities.isEmpty()) {
            System.err.println("Error: No identities found. Create one with 'identity generate'");
            return null;
        }

        // If name is specified, find by name
        if (identityName != null && !identityName.trim().isEmpty()) {
            String searchName = identityName.trim();
            for (IdentityMetadata identity : allIdentities) {
                // Names match case-insensitively and the first match in listAll order wins, so
                // with identities named "Work" and "work" a search for either resolves to
                // whichever is listed first.
                if (identity.getName().equalsIgnoreCase(searchName)) {
                    return identity;
                }
            }
            System.err.println("Error: Identity not found with name: " + identityName);
            return null;
        }

        // If only one identity exists, use it
        if (allIdentities.size() == 1) {
            // With exactly one identity it is used even when a different default is recorded,
            // since this check runs before getDefault.
            return allIdentities.get(0);
        }

        // Try to use default identity
        IdentityMetadata defaultIdentity = metadataStore.getDefault();
        // Reached only with two or more identities and no name or ID; the default is returned when
        // the store has one.
        if (defaultIdentity != null) {
            return defaultIdentity;
        }

        // Multiple identities exist, but no way to select one
        System.err.println("Error: Multiple identities exist. Specify which one to use:");
        System.err.println("  identity sign --identity \"Name\" event.json");
        System.err.println("  identity sign --id <identity-id> event.json");

        return null;
    }

    /**
     * Truncate a string to the specified length.
     */
    private String truncate(String text, int maxLength) {
        if (text.length() <= maxLength) {
            return text;
        }
        // Keeps the result at maxLength characters including the ellipsis: a 60-character text
        // with maxLength 50 becomes its first 47 characters plus "...".
        return text.substring(0, maxLength - 3) + "...";
    }
}
