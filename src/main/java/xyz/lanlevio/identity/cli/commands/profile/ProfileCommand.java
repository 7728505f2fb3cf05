package xyz.lanlevio.identity.cli.commands.profile;

import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * Parent command for profile management operations.
 *
 * <p>Profile commands query and update NIP-01 kind-0 profile metadata via
 * the bunker's relay connection.</p>
 */
@CommandLine.Command(
        name = "profile",
        description = "Manage Nostr profile metadata (NIP-01 kind-0)",
        mixinStandardHelpOptions = true,
        subcommands = {
                ProfileGetCommand.class,
                ProfileSetCommand.class,
                CommandLine.HelpCommand.class
        }
)
public class ProfileCommand implements Callable<Integer> {

    /**
     * Executes the profile command (shows usage).
     *
     * @return exit code (always 0)
     */
    @Override
    public Integer call() {
        // With no subcommand given, usage goes to standard output and the exit code is 0, so
        // running the bare command is not treated as an error.
        CommandLine.usage(this, System.out);
        return 0;
    }
}
