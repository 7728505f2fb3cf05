/*
 * Looks up the kind-0 profile for one hex public key through a ProfilePort and prints it either as
 * labelled text or as a JSON object built by hand. call first checks that a port was injected,
 * then validates the key, then blocks on the port's asynchronous getProfile result and picks a
 * printer from the --json flag. A missing profile and a profile whose fields are all null or blank
 * are both reported as "no profile" with exit code 0. Bad keys and any failure from the port are
 * written to stderr and give exit code 1.
 */
package xyz.lanlevio.identity.cli.commands.profile;

import java.util.concurrent.Callable;

import picocli.CommandLine;

import xyz.lanlevio.identity.api.ports.ProfilePort;
import xyz.lanlevio.identity.domain.ProfileMetadata;

/**
 * Command to get profile metadata from the bunker.
 */
@CommandLine.Command(
        name = "get",
        description = "Get profile metadata for a public key",
        mixinStandardHelpOptions = true
)
public class ProfileGetCommand implements Callable<Integer> {

    /**
     * Only picocli checks that this argument is present; its format is checked by validatePubkey
     * at the start of call.
     */
    @CommandLine.Parameters(
            index = "0",
            description = "Public key (hex format, 64 characters)"
    )
    private String pubkey;

    /**
     * When set, call uses printJson instead of printFormatted.
     */
    @CommandLine.Option(
            names = "--json",
            description = "Output as JSON"
    )
    private boolean json;

    @CommandLine.Option(
            names = "--relay",
            description = "Relay URL to query",
            defaultValue = "ws://localhost:8080"
    )
    private String relayUrl;

    /**
     * Null when the no-argument constructor was used; call tests for this before touching any
     * other field.
     */
    private final ProfilePort profilePort;

    /**
     * Creates a new ProfileGetCommand with the given port.
     *
     * @param profilePort the profile port
     */
    public ProfileGetCommand(ProfilePort profilePort) {
        this.profilePort = profilePort;
    }

    /**
     * Default constructor; leaves the profile port unconfigured.
     */
    public ProfileGetCommand() {
        this.profilePort = null;
    }

    /**
     * Executes the profile get command.
     *
     * @return exit code (0 for success, 1 for error)
     */
    @Override
    public Integer call() {
        // Exits with 1 before validation or any output on stdout, so a command without a port
        // never queries anything.
        if (profilePort == null) {
            System.err.println("Error: ProfilePort not configured. This command requires bunker connection.");
            return 1;
        }

        try {
            // Validate pubkey format
            validatePubkey(pubkey);

            // This line goes to stdout before the query, so with --json it comes before the JSON
            // object in the same stream.
            System.out.println("Fetching profile for " + truncatePubkey(pubkey) + "...");

            // Query profile via port (async, returns Optional<ProfileMetadata>)
            ProfileMetadata metadata = profilePort.getProfile(pubkey).join().orElse(null);

            // An empty Optional was turned into null above; isEmpty is true when every field is
            // null or blank, so a profile holding only whitespace is also reported as not found,
            // with exit code 0.
            if (metadata == null || metadata.isEmpty()) {
                System.out.println("No profile found for this public key.");
                return 0;
            }

            if (json) {
                printJson(metadata);
            } else {
                printFormatted(metadata);
            }

            return 0;

        } catch (IllegalArgumentException e) {
            // Reached for the pubkey check from validatePubkey.
            System.err.println("Error: " + e.getMessage());
            return 1;

        } catch (Exception e) {
            // join wraps failures from the port in a CompletionException, so they end up here and
            // not in the IllegalArgumentException branch.
            System.err.println("Error fetching profile: " + e.getMessage());
            return 1;
        }
    }

    /**
     * Prints the profile in formatted text.
     */
    private void printFormatted(ProfileMetadata metadata) {
        System.out.println("\nProfile Metadata:");
        System.out.println("━".repeat(50));

        metadata.getName().ifPresent(v -> System.out.println("  Name:     " + v));
        metadata.getAbout().ifPresent(v -> System.out.println("  About:    " + v));
        metadata.getPicture().ifPresent(v -> System.out.println("  Picture:  " + v));
        metadata.getNip05().ifPresent(v -> System.out.println("  NIP-05:   " + v));
        metadata.getLud16().ifPresent(v -> System.out.println("  LUD-16:   " + v));
        metadata.getBanner().ifPresent(v -> System.out.println("  Banner:   " + v));
        metadata.getWebsite().ifPresent(v -> System.out.println("  Website:  " + v));

        System.out.println();
    }

    /**
     * Prints the profile as JSON.
     */
    private void printJson(ProfileMetadata metadata) {
        // Each present field appends a line ending in ",\n". For example, a name "a" alone gives
        // "{\n  \"name\": \"a\",\n", and the trim below turns that into a valid object.
        StringBuilder sb = new StringBuilder("{\n");

        metadata.getName().ifPresent(v -> sb.append("  \"name\": \"").append(escapeJson(v)).append("\",\n"));
        metadata.getAbout().ifPresent(v -> sb.append("  \"about\": \"").append(escapeJson(v)).append("\",\n"));
        metadata.getPicture().ifPresent(v -> sb.append("  \"picture\": \"").append(escapeJson(v)).append("\",\n"));
        metadata.getNip05().ifPresent(v -> sb.append("  \"nip05\": \"").append(escapeJson(v)).append("\",\n"));
        metadata.getLud16().ifPresent(v -> sb.append("  \"lud16\": \"").append(escapeJson(v)).append("\",\n"));
        metadata.getBanner().ifPresent(v -> sb.append("  \"banner\": \"").append(escapeJson(v)).append("\",\n"));
        metadata.getWebsite().ifPresent(v -> sb.append("  \"website\": \"").append(escapeJson(v)).append("\",\n"));

        // Drops the last comma and keeps the newline before the closing brace. If no field was
        // appended, the buffer is just "{\n" and prints as "{\n}".
        if (sb.toString().endsWith(",\n")) {
            sb.setLength(sb.length() - 2);
            sb.append("\n");
        }

        sb.append("}");
        System.out.println(sb);
    }

    /**
     * Escapes special characters for JSON.
     */
    private String escapeJson(String value) {
        // Backslashes are replaced first so the backslashes added by the later replacements are
        // not doubled again.
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    /**
     * Validates the public key format.
     */
    private void validatePubkey(String pubkey) {
        // The length check runs before the regex. The pattern needs one or more hex digits in
        // either case, so a valid key is exactly 64 characters from 0-9, a-f and A-F.
        if (pubkey == null || pubkey.length() != 64 || !pubkey.matches("[0-9a-fA-F]+")) {
            throw new IllegalArgumentException("Invalid public key format: expected 64 hex characters");
        }
    }

    /**
     * Truncates pubkey for display.
     */
    private String truncatePubkey(String pubkey) {
        // Keys of 16 characters or fewer are returned whole. A 64-character key becomes its first
        // 8 and last 8 characters joined by "...", which is 19 characters in all.
        if (pubkey == null || pubkey.length() <= 16) {
            return pubkey;
        }
        return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
    }
}
