/*
 * Lists bunker access tokens as pretty-printed JSON or as one readable block per token, optionally
 * limited to one key name. keyName stays null when --key is left out and is passed to
 * ListAccessTokensUseCase as is. Both output forms take each token's status from
 * TokenCommand.status, so JSON and text show the same status for a token. The --json branch
 * returns before the empty check, so an empty result still prints a JSON array. A null use case or
 * any exception gives exit code 1.
 */
package xyz.lanlevio.identity.cli.commands.bunker;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.fasterxml.jackson.databind.ObjectMapper;

import picocli.CommandLine;

import xyz.lanlevio.identity.application.usecases.token.ListAccessTokensUseCase;
import xyz.lanlevio.identity.domain.AccessToken;

/**
 * List the bunker's access tokens.
 */
@CommandLine.Command(
    name = "list",
    description = "List access tokens",
    mixinStandardHelpOptions = true
)
public class TokenListCommand implements Callable<Integer> {

    /**
     * Null when omitted, and the use case then receives null.
     */
    @CommandLine.Option(
        names = "--key",
        description = "Only tokens for this key name"
    )
    private String keyName;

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

    private final ListAccessTokensUseCase useCase;

    /**
     * No-arg constructor leaves the use case null, so call() reports a missing bunker connection.
     */
    public TokenListCommand() {
        this.useCase = null;
    }

    /**
     * Creates the command with its use case.
     *
     * @param useCase the use case
     */
    public TokenListCommand(ListAccessTokensUseCase useCase) {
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

            List<AccessToken> tokens = useCase.execute(keyName).join();

            if (jsonOutput) {
                List<Map<String, Object>> rows = tokens.stream().map(t -> {
                    // LinkedHashMap keeps put order, so each JSON object lists id, key_name,
                    // client_name and status in that order.
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("id", t.getId());
                    row.put("key_name", t.getKeyName());
                    row.put("client_name", t.getClientName());
                    // The status is derived text rather than a stored field. Revoked is checked
                    // first, so a token that is both revoked and expired shows "Revoked".
                    row.put("status", TokenCommand.status(t));
                    return row;
                }).toList();
                // Builds a new ObjectMapper on each call and indents the output with the default
                // pretty printer.
                System.out.println(new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(rows));
                return 0;
            }

            // The empty message appears only in text mode, because the JSON branch has already
            // returned.
            if (tokens.isEmpty()) {
                System.out.println("No tokens found.");
                return 0;
            }

            System.out.println("Tokens (" + tokens.size() + "):");
            for (AccessToken token : tokens) {
                System.out.println();
                System.out.println("  ID:     " + token.getId());
                System.out.println("  Key:    " + token.getKeyName());
                System.out.println("  Client: " + token.getClientName());
                // Uses the same status helper as the JSON branch, giving "Revoked", "Valid" or
                // "Expired".
                System.out.println("  Status: " + TokenCommand.status(token));
            }
            return 0;

        } catch (Exception e) {
            // Prefers the cause's message, so a failure wrapped by join() reports the underlying
            // error.
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            System.err.println("Error: " + message);
            return 1;
        }
    }
}
