/*
 * Builds a bunker connection configuration from a bunker URI, explicit options or interactive
 * prompts, and saves it as bunker.properties in the storage directory. call fills one Properties
 * object in a fixed order. URI fields come first, then relays from -r or the prompt, which replace
 * any relay from the URI, then the client key, either supplied or freshly generated.
 * parseBunkerUri splits the URI into the BunkerUriComponents record. The bunker public key and
 * relays must both be present before anything is written, and an existing file is replaced as a
 * whole rather than merged.
 */
package xyz.lanlevio.identity.cli.commands.bunker;

import java.io.BufferedWriter;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

import xyz.lanlevio.identity.cli.util.PasswordPrompt;

/**
 * Command to configure nsecBunker connection settings.
 *
 * Allows users to set bunker public keys, relay URLs, and client credentials
 * for bunker connections.
 *
 * Example usage:
 * <pre>
 * identity bunker configure --relay wss://relay.example.com
 * identity bunker configure --bunker-pubkey npub1... --relay wss://relay.example.com
 * identity bunker configure --generate-client-key
 * </pre>
 */
@Command(
    name = "configure",
    aliases = {"config", "setup"},
    description = "Configure nsecBunker connection settings",
    mixinStandardHelpOptions = true
)
public class BunkerConfigureCommand implements Callable<Integer> {

    private static final String CONFIG_FILE_NAME = "bunker.properties";

    @Parameters(
        index = "0",
        description = "Bunker URI (bunker://pubkey?relay=... or nostr+bunker://...)",
        arity = "0..1"
    )
    private String bunkerUri;

    // split="," lets one flag carry several comma-separated relays as well as repeating the flag;
    // they are joined back with commas when stored.
    @Option(
        names = {"-r", "--relay"},
        description = "Relay URL for bunker communication (can be specified multiple times)",
        split = ","
    )
    private String[] relays;

    @Option(
        names = "--bunker-pubkey",
        description = "Bunker public key (hex or npub format)"
    )
    private String bunkerPubkey;

    @Option(
        names = "--client-key",
        description = "Client private key for bunker authentication (hex or nsec format)"
    )
    private String clientKey;

    // Takes priority over --client-key: when set, a supplied key is ignored and a fresh one is
    // generated.
    @Option(
        names = "--generate-client-key",
        description = "Generate a new client private key for bunker authentication"
    )
    private boolean generateClientKey;

    @Option(
        names = "--storage-dir",
        description = "Identity storage directory",
        defaultValue = "${env:HOME}/.cashu/identities"
    )
    private String storageDir;

    @Override
    public Integer call() {
        try {
            // If no parameters provided, prompt interactively
            if (bunkerUri == null && bunkerPubkey == null) {
                // Prompts run only when neither a URI nor a public key was given; relay flags
                // alone still lead here.
                System.out.println("Enter bunker connection details:");
                bunkerUri = PasswordPrompt.promptForText("Bunker URI (or press enter to skip): ");

                // A blank URI answer switches to asking for the public key and relays; a URI
                // answer skips both prompts and relies on the URI and any -r values.
                if (bunkerUri == null || bunkerUri.trim().isEmpty()) {
                    bunkerPubkey = PasswordPrompt.promptForText("Bunker public key (npub or hex): ");
                    if (bunkerPubkey == null || bunkerPubkey.trim().isEmpty()) {
                        System.err.println("Error: Either bunker URI or bunker public key is required");
                        return 1;
                    }

                    String relayInput = PasswordPrompt.promptForText("Relay URL: ");
                    if (relayInput != null && !relayInput.trim().isEmpty()) {
                        // The typed line is split on commas like the -r option, but the parts are
                        // not trimmed.
                        relays = relayInput.split(",");
                    }
                }
            }

            // Parse bunker URI if provided
            Properties config = new Properties();

            // The URI takes precedence over --bunker-pubkey whenever both are given.
            if (bunkerUri != null && !bunkerUri.trim().isEmpty()) {
                // Parse nostr+bunker:// or bunker:// URI
                BunkerUriComponents parsed = parseBunkerUri(bunkerUri.trim());
                if (parsed == null) {
                    System.err.println("Error: Invalid bunker URI format");
                    System.err.println("Expected format: bunker://pubkey?relay=wss://...");
                    return 1;
                }
                // A secret from the URI is stored as written, without URL decoding, unlike the
                // relay.
                config.setProperty("bunker.pubkey", parsed.pubkey());
                if (parsed.relay() != null) {
                    config.setProperty("bunker.relays", parsed.relay());
                }
                if (parsed.secret() != null) {
                    config.setProperty("bunker.secret", parsed.secret());
                }
            } else {
                config.setProperty("bunker.pubkey", bunkerPubkey.trim());
            }

            // Set relays
            if (relays != null && relays.length > 0) {
                // Runs after the URI fields, so -r or prompted relays overwrite a relay from the
                // URI: a URI with relay=a plus -r b,c stores b,c.
                config.setProperty("bunker.relays", String.join(",", relays));
            }

            // Set or generate client key
            if (generateClientKey) {
                // 32 bytes from SecureRandom become 64 lowercase hex characters, two per byte via
                // %02x; only the first 16 are echoed, so the full key is not printed.
                byte[] keyBytes = new byte[32];
                new SecureRandom().nextBytes(keyBytes);
                StringBuilder hexKey = new StringBuilder();
                for (byte b : keyBytes) {
                    hexKey.append(String.format("%02x", b));
                }
                clientKey = hexKey.toString();
                System.out.println("Generated client key: " + clientKey.substring(0, 16) + "...");
            } else if (clientKey == null) {
                // Ask if user wants to provide or generate
                String input = PasswordPrompt.promptForText(
                    "Client private key (or press enter to generate): ");

                // An entered key is stored trimmed but not checked for format; an empty answer
                // falls through to the same generation as --generate-client-key.
                if (input != null && !input.trim().isEmpty()) {
                    clientKey = input.trim();
                } else {
                    byte[] keyBytes = new byte[32];
                    new SecureRandom().nextBytes(keyBytes);
                    StringBuilder hexKey = new StringBuilder();
                    for (byte b : keyBytes) {
                        hexKey.append(String.format("%02x", b));
                    }
                    clientKey = hexKey.toString();
                    System.out.println("Generated client key: " + clientKey.substring(0, 16) + "...");
                }
            }

            // A blank --client-key value leaves the property unset, which the checks below do not
            // reject.
            if (clientKey != null && !clientKey.trim().isEmpty()) {
                config.setProperty("bunker.client.key", clientKey.trim());
            }

            // Validate required fields
            if (!config.containsKey("bunker.pubkey")) {
                System.err.println("Error: Bunker public key is required");
                return 1;
            }

            // Relays can come only from the URI, -r or the prompt, so a bare public key with none
            // of these stops here and nothing is written.
            if (!config.containsKey("bunker.relays")) {
                System.err.println("Error: At least one relay URL is required");
                return 1;
            }

            // Save configuration
            Path configDir = Paths.get(storageDir);
            Files.createDirectories(configDir);
            Path configFile = configDir.resolve(CONFIG_FILE_NAME);
            // The file holds the client private key, so it is made readable by its owner alone
            // before anything is written to it.
            if (configDir.getFileSystem().supportedFileAttributeViews().contains("posix")) {
                // The file is created empty first so its permissions can be narrowed before the
                // writer puts the key in it; on file systems without POSIX attributes this step is
                // skipped.
                if (Files.notExists(configFile)) {
                    Files.createFile(configFile);
                }
                Files.setPosixFilePermissions(configFile, PosixFilePermissions.fromString("rw-------"));
            }

            // The default open options truncate an existing file, and Properties.store escapes
            // values and adds a header comment.
            try (BufferedWriter writer = Files.newBufferedWriter(configFile)) {
                config.store(writer, "nsecBunker configuration");
            }

            System.out.println("\n✓ Bunker configuration saved!");
            System.out.println("  Bunker:  " + config.getProperty("bunker.pubkey"));
            System.out.println("  Relays:  " + config.getProperty("bunker.relays"));
            System.out.println("  Config:  " + configFile);
            System.out.println("\nTo test the connection, run:");
            System.out.println("  identity bunker status");

            return 0;

        } catch (IOException e) {
            System.err.println("Error saving configuration: " + e.getMessage());
            return 1;
        } catch (Exception e) {
            System.err.println("Unexpected error: " + e.getMessage());
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Parse a bunker:// or nostr+bunker:// URI.
     *
     * @param uri the URI to parse
     * @return parsed components or null if invalid
     */
    private BunkerUriComponents parseBunkerUri(String uri) {
        // Normalize: remove nostr+ prefix if present
        String normalized = uri;
        if (uri.startsWith("nostr+bunker://")) {
            normalized = uri.substring("nostr+".length());
        }

        if (!normalized.startsWith("bunker://")) {
            return null;
        }

        // Remove bunker:// prefix
        String rest = normalized.substring("bunker://".length());

        // Parse query parameters
        String relay = null;
        String secret = null;

        int queryStart = rest.indexOf('?');
        String pubkey;
        // Everything before the first '?' is the public key, and everything after it is read as
        // &-separated key=value pairs.
        if (queryStart > 0) {
            pubkey = rest.substring(0, queryStart);
            String query = rest.substring(queryStart + 1);

            // Parse query parameters
            for (String param : query.split("&")) {
                // Splitting at the first '=' keeps later '=' characters inside the value; pairs
                // without '=' and unknown keys are ignored, and a repeated key keeps its last
                // value.
                String[] kv = param.split("=", 2);
                if (kv.length == 2) {
                    switch (kv[0].toLowerCase()) {
                        case "relay":
                            // Only the relay is URL-decoded, so relay=a%2Cb yields a,b.
                            relay = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                            break;
                        case "secret":
                            secret = kv[1];
                            break;
                    }
                }
            }
        } else {
            pubkey = rest;
        }

        if (pubkey.isEmpty()) {
            return null;
        }

        return new BunkerUriComponents(pubkey, relay, secret);
    }

    /**
     * Parsed components of a bunker URI.
     */
    private record BunkerUriComponents(String pubkey, String relay, String secret) {}
}
