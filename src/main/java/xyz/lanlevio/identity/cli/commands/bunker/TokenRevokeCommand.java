/*
 * Revokes one access token by its ID through RevokeAccessTokenUseCase. call() needs an injected
 * use case and blocks on the boolean result with join(). It returns 0 with a confirmation only
 * when that result is true. A false result is reported as an unknown token ID and returns 1, as do
 * a null use case and any exception.
 */
package xyz.lanlevio.identity.cli.commands.bunker;

import java.util.concurrent.Callable;

import picocli.CommandLine;

import xyz.lanlevio.identity.application.usecases.token.RevokeAccessTokenUseCase;

/**
 * Revoke an access token.
 */
@CommandLine.Command(
    name = "revoke",
    description = "Revoke an access token",
    mixinStandardHelpOptions = true
)
public class TokenRevokeCommand implements Callable<Integer> {

    @CommandLine.Parameters(
        index = "0",
        description = "Token ID",
        arity = "1"
    )
    private String tokenId;

    @CommandLine.Option(
        names = "--storage-dir",
        description = "Identity storage directory",
        defaultValue = "${env:HOME}/.cashu/identities"
    )
    private String storageDir;

    private final RevokeAccessTokenUseCase useCase;

    /**
     * No-arg constructor leaves the use case null, so call() reports a missing bunker connection.
     */
    public TokenRevokeCommand() {
        this.useCase = null;
    }

    /**
     * Creates the command with its use case.
     *
     * @param useCase the use case
     */
    public TokenRevokeCommand(RevokeAccessTokenUseCase useCase) {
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

            // A false result is treated as "token not found" and gives exit code 1.
            if (!useCase.execute(tokenId).join()) {
                System.err.println("Error: Token not found: " + tokenId);
                return 1;
            }

            System.out.println("Token revoked: " + tokenId);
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
