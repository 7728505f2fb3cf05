/*
 * Issues an access token for a named bunker key and a required client name. The token can
 * optionally be tied to a policy, an expiry in hours and a usage cap. call() passes the parsed
 * values to CreateAccessTokenUseCase, blocks with join(), and prints the returned token's ID, key,
 * client, policy and expiry. The boxed Integer and Long fields let an omitted option stay null
 * instead of defaulting to 0. A null use case or any exception gives exit code 1, and success
 * gives 0.
 */
package xyz.lanlevio.identity.cli.commands.bunker;

import java.time.format.DateTimeFormatter;
import java.util.concurrent.Callable;

import picocli.CommandLine;

import xyz.lanlevio.identity.application.usecases.token.CreateAccessTokenUseCase;
import xyz.lanlevio.identity.domain.AccessToken;

/**
 * Issue an access token for a bunker key.
 */
@CommandLine.Command(
    name = "create",
    description = "Create an access token for a bunker key",
    mixinStandardHelpOptions = true
)
public class TokenCreateCommand implements Callable<Integer> {

    /**
     * The pattern has no zone or offset, so formatting needs a value that carries date and time
     * fields. HH uses the 24-hour clock.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @CommandLine.Parameters(
        index = "0",
        description = "Key name",
        arity = "1"
    )
    private String keyName;

    @CommandLine.Option(
        names = "--client",
        description = "Client name",
        required = true
    )
    private String clientName;

    @CommandLine.Option(
        names = "--policy",
        description = "Policy ID to apply"
    )
    private String policyId;

    /**
     * Boxed, so an omitted option stays null, which the option text describes as never expiring.
     */
    @CommandLine.Option(
        names = "--expires-in-hours",
        description = "Hours until the token expires (default: never)"
    )
    private Integer expiresInHours;

    /**
     * Boxed Long, so an omitted option stays null, which the option text describes as unlimited
     * use.
     */
    @CommandLine.Option(
        names = "--max-usage",
        description = "Maximum number of uses (default: unlimited)"
    )
    private Long maxUsage;

    @CommandLine.Option(
        names = "--storage-dir",
        description = "Identity storage directory",
        defaultValue = "${env:HOME}/.cashu/identities"
    )
    private String storageDir;

    private final CreateAccessTokenUseCase useCase;

    /**
     * No-arg constructor leaves the use case null, so call() reports a missing bunker connection.
     */
    public TokenCreateCommand() {
        this.useCase = null;
    }

    /**
     * Creates the command with its use case.
     *
     * @param useCase the use case
     */
    public TokenCreateCommand(CreateAccessTokenUseCase useCase) {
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

            // The optional policyId, expiresInHours and maxUsage are passed as null when their
            // options are absent.
            AccessToken token = useCase.execute(keyName, clientName, policyId, expiresInHours, maxUsage).join();

            System.out.println("Token created");
            System.out.println("  ID:      " + token.getId());
            System.out.println("  Key:     " + token.getKeyName());
            System.out.println("  Client:  " + token.getClientName());
            // A token without a policy prints "none".
            System.out.println("  Policy:  " + token.getPolicyId().orElse("none"));
            // Formats the expiry with DATE_FORMAT when present and prints "never" otherwise.
            System.out.println("  Expires: " + token.getExpiresAt().map(DATE_FORMAT::format).orElse("never"));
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
