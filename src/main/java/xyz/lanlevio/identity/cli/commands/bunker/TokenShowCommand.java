/*
 * Looks up one access token by ID through the list-tokens use case and prints it either as an
 * aligned text block or as a hand-built JSON object. call checks that a use case was injected,
 * blocks on the asynchronous lookup with join, and then hands the token to one of the two display
 * methods. It returns 0 after printing a token, and 1 for a missing use case, an unknown ID or any
 * exception.
 */
package xyz.lanlevio.identity.cli.commands.bunker;

import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.concurrent.Callable;

import picocli.CommandLine;

import xyz.lanlevio.identity.application.usecases.token.ListAccessTokensUseCase;
import xyz.lanlevio.identity.domain.AccessToken;

/**
 * Show details of an access token.
 */
@CommandLine.Command(
    name = "show",
    description = "Show details of an access token",
    mixinStandardHelpOptions = true
)
public class TokenShowCommand implements Callable<Integer> {

    @CommandLine.Parameters(
        index = "0",
        description = "Token ID",
        arity = "1"
    )
    private String tokenId;

    @CommandLine.Option(
        names = "--json",
        description = "Output in JSON format"
    )
    private boolean jsonOutput;

    @CommandLine.Option(
        names = "--storage-dir",
        description = "Identity storage directory",
        defaultValue = "${env:HOME}/.cashu/identities"
    )
    private String storageDir;

    /**
     * Null when the object is built with the no-argument constructor; call checks this first and
     * stops with exit code 1 and a configure hint, before any lookup.
     */
    private final ListAccessTokensUseCase useCase;
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public TokenShowCommand() {
        this.useCase = null;
    }

    public TokenShowCommand(ListAccessTokensUseCase useCase) {
        this.useCase = useCase;
    }

    @Override
    public Integer call() {
        try {
            if (useCase == null) {
                System.err.println("Error: Bunker connection not available");
                System.err.println("Run 'identity bunker configure' first to set up bunker connection");
                return 1;
            }

            System.out.println("Fetching token details from bunker...");

            // join blocks until the lookup finishes; an empty Optional means the bunker returned
            // no token with this ID, which is reported as an error.
            Optional<AccessToken> tokenOpt = useCase.getById(tokenId).join();

            if (tokenOpt.isEmpty()) {
                System.err.println("Error: Token not found: " + tokenId);
                return 1;
            }

            AccessToken token = tokenOpt.get();

            if (jsonOutput) {
                displayJson(token);
            } else {
                displayFormatted(token);
            }

            return 0;

        } catch (Exception e) {
            // When the exception has a cause, the cause's message is printed in place of the outer
            // one, so a failure wrapped during join shows its underlying reason.
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            System.err.println("Error: " + message);
            return 1;
        }
    }

    private void displayFormatted(AccessToken token) {
        System.out.println();
        System.out.println("═".repeat(50));
        // The header shortens the ID, for example a 40-character ID becomes its first 27
        // characters plus three dots, 30 in all; the full ID follows on the next line.
        System.out.println("Token: " + truncate(token.getId(), 30));
        System.out.println("═".repeat(50));

        System.out.println("ID:          " + token.getId());
        System.out.println("Key:         " + token.getKeyName());
        System.out.println("Client:      " + token.getClientName());

        if (token.getPolicyId().isPresent()) {
            System.out.println("Policy:      " + token.getPolicyId().get());
        }

        System.out.println();

        // Status
        System.out.println("Status:      " + TokenCommand.status(token));

        if (token.getCreatedAt() != null) {
            System.out.println("Created:     " + DATE_FORMAT.format(token.getCreatedAt()));
        }

        if (token.getExpiresAt().isPresent()) {
            System.out.println("Expires:     " + DATE_FORMAT.format(token.getExpiresAt().get()));
        }

        if (token.getLastUsedAt().isPresent()) {
            System.out.println("Last used:   " + DATE_FORMAT.format(token.getLastUsedAt().get()));
        }

        System.out.println();

        // Usage
        long current = token.getUsageCount();
        String usageStr;
        // With a limit the remainder is shown, so 3 used of 10 gives "3 / 10 (7 remaining)";
        // without one it reads "3 (unlimited)".
        if (token.getMaxUsage().isPresent()) {
            long max = token.getMaxUsage().get();
            usageStr = current + " / " + max + " (" + (max - current) + " remaining)";
        } else {
            usageStr = current + " (unlimited)";
        }
        System.out.println("Usage:       " + usageStr);

        System.out.println("═".repeat(50));
    }

    /**
     * Every field before "valid" ends in a comma, so the optional fields can be left out without
     * breaking the JSON; a new field must go before "valid", the only field with no comma.
     */
    private void displayJson(AccessToken token) {
        System.out.println("{");
        System.out.println("  \"id\": \"" + token.getId() + "\",");
        // The names and the policy ID are escaped; the ID and timestamps are written as returned.
        System.out.println("  \"key_name\": \"" + escapeJson(token.getKeyName()) + "\",");
        System.out.println("  \"client_name\": \"" + escapeJson(token.getClientName()) + "\",");

        if (token.getPolicyId().isPresent()) {
            System.out.println("  \"policy_id\": \"" + escapeJson(token.getPolicyId().get()) + "\",");
        }

        if (token.getCreatedAt() != null) {
            System.out.println("  \"created_at\": \"" + token.getCreatedAt() + "\",");
        }

        if (token.getExpiresAt().isPresent()) {
            System.out.println("  \"expires_at\": \"" + token.getExpiresAt().get() + "\",");
        }

        if (token.getLastUsedAt().isPresent()) {
            System.out.println("  \"last_used_at\": \"" + token.getLastUsedAt().get() + "\",");
        }

        System.out.println("  \"usage_count\": " + token.getUsageCount() + ",");

        if (token.getMaxUsage().isPresent()) {
            System.out.println("  \"max_usage\": " + token.getMaxUsage().get() + ",");
        }

        System.out.println("  \"revoked\": " + token.isRevoked() + ",");
        System.out.println("  \"valid\": " + token.isValid());
        System.out.println("}");
    }

    /**
     * Null gives an empty string and a string that fits is returned as is; otherwise it keeps
     * maxLength minus 3 characters and adds three dots, exactly maxLength in all.
     */
    private String truncate(String str, int maxLength) {
        if (str == null) return "";
        if (str.length() <= maxLength) return str;
        return str.substring(0, maxLength - 3) + "...";
    }

    /**
     * Backslashes are doubled first so the backslashes added by the later replacements are not
     * doubled again; null becomes an empty JSON string.
     */
    private String escapeJson(String str) {
        if (str == null) return "";
        return str.replace("\\", "\\\\")
                  .replace("\"", "\\\"")
                  .replace("\n", "\\n")
                  .replace("\r", "\\r")
                  .replace("\t", "\\t");
    }
}
