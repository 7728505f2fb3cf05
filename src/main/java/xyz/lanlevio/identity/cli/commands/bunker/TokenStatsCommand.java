/*
 * Prints counts of access tokens by status, either across all keys or for the one key named by
 * --key. call() passes the key name, which may be null, to GetTokenStatsUseCase and blocks with
 * join(). It then prints the total, followed by the valid, revoked and expired counts from the
 * returned TokenStats. A null use case or any exception gives exit code 1.
 */
package xyz.lanlevio.identity.cli.commands.bunker;

import java.util.concurrent.Callable;

import picocli.CommandLine;

import xyz.lanlevio.identity.application.usecases.token.GetTokenStatsUseCase;
import xyz.lanlevio.identity.application.usecases.token.GetTokenStatsUseCase.TokenStats;

/**
 * Show access token counts by status.
 */
@CommandLine.Command(
    name = "stats",
    description = "Show access token statistics",
    mixinStandardHelpOptions = true
)
public class TokenStatsCommand implements Callable<Integer> {

    /**
     * Null when omitted, and the use case then receives null.
     */
    @CommandLine.Option(
        names = "--key",
        description = "Only tokens for this key name"
    )
    private String keyName;

    @CommandLine.Option(
        names = "--storage-dir",
        description = "Identity storage directory",
        defaultValue = "${env:HOME}/.cashu/identities"
    )
    private String storageDir;

    private final GetTokenStatsUseCase useCase;

    /**
     * No-arg constructor leaves the use case null, so call() reports a missing bunker connection.
     */
    public TokenStatsCommand() {
        this.useCase = null;
    }

    /**
     * Creates the command with its use case.
     *
     * @param useCase the use case
     */
    public TokenStatsCommand(GetTokenStatsUseCase useCase) {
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

            TokenStats stats = useCase.execute(keyName).join();

            // Names the key in the heading only when --key was given. For example, it prints
            // "Token statistics for key Work:" with the option and "Token statistics:" without it.
            System.out.println("Token statistics" + (keyName != null ? " for key " + keyName : "") + ":");
            // Prints the four counts straight from TokenStats, with no arithmetic done here.
            System.out.println("  Total:   " + stats.total());
            System.out.println("  Valid:   " + stats.valid());
            System.out.println("  Revoked: " + stats.revoked());
            System.out.println("  Expired: " + stats.expired());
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
