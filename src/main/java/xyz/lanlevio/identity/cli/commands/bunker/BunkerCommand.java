package xyz.lanlevio.identity.cli.commands.bunker;

import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.Command;

/**
 * Main command for nsecBunker-related operations.
 *
 * Supports configuring bunker connections, managing remote identities,
 * and handling authorization policies and tokens.
 */
@Command(
    name = "bunker",
    description = "Manage nsecBunker connections and remote identities",
    mixinStandardHelpOptions = true,
    subcommands = {
        BunkerConfigureCommand.class,
        BunkerStatusCommand.class,
        BunkerDisconnectCommand.class,
        BunkerCreateCommand.class,
        BunkerImportCommand.class,
        BunkerUnlockCommand.class,
        PolicyCommand.class,
        TokenCommand.class,
        CommandLine.HelpCommand.class
    }
)
public class BunkerCommand implements Callable<Integer> {

    // Runs only when "bunker" is invoked with no subcommand. Printing usage counts as success, so
    // it returns 0.
    @Override
    public Integer call() {
        // If no subcommand is provided, show help
        CommandLine.usage(this, System.out);
        return 0;
    }
}
