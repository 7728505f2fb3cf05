package xyz.lanlevio.identity.cli.commands.bunker;

import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.Command;

/**
 * Parent command for managing the bunker's authorization policies.
 */
@Command(
    name = "policy",
    description = "Manage bunker authorization policies",
    mixinStandardHelpOptions = true,
    subcommands = {
        PolicyCreateCommand.class,
        PolicyListCommand.class,
        PolicyUpdateCommand.class,
        PolicyDeleteCommand.class,
        PolicyAttachCommand.class,
        CommandLine.HelpCommand.class
    }
)
public class PolicyCommand implements Callable<Integer> {

    @Override
    public Integer call() {
        // Running the parent without a subcommand prints usage and succeeds.
        CommandLine.usage(this, System.out);
        return 0;
    }
}
