package xyz.lanlevio.identity.cli.commands.bunker;

import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.Command;

import xyz.lanlevio.identity.domain.AccessToken;

/**
 * Parent command for managing the bunker's access tokens.
 */
@Command(
    name = "token",
    description = "Manage bunker access tokens",
    mixinStandardHelpOptions = true,
    subcommands = {
        TokenCreateCommand.class,
        TokenListCommand.class,
        TokenShowCommand.class,
        TokenRevokeCommand.class,
        TokenStatsCommand.class,
        CommandLine.HelpCommand.class
    }
)
public class TokenCommand implements Callable<Integer> {

    @Override
    public Integer call() {
        // Running the parent without a subcommand prints usage and succeeds.
        CommandLine.usage(this, System.out);
        return 0;
    }

    /**
     * A token's status. Revocation is checked before validity, so a revoked token that has also
     * expired shows as "Revoked".
     */
    static String status(AccessToken token) {
        if (token.isRevoked()) {
            return "Revoked";
        }
        // Any token that isn't revoked and that the domain reports as not valid is labelled
        // "Expired".
        return token.isValid() ? "Valid" : "Expired";
    }
}
