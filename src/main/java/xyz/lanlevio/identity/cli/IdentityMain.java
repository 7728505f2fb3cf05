/*
 * Defines the root identity command with its subcommands, plus the process entry point. The entry
 * point builds the configuration from the environment and runs picocli with that configuration as
 * factory. It closes the configuration before the process exits with the command's status.
 */
package xyz.lanlevio.identity.cli;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

import xyz.lanlevio.identity.cli.commands.DeleteCommand;
import xyz.lanlevio.identity.cli.commands.ExportCommand;
import xyz.lanlevio.identity.cli.commands.GenerateCommand;
import xyz.lanlevio.identity.cli.commands.ImportCommand;
import xyz.lanlevio.identity.cli.commands.ListCommand;
import xyz.lanlevio.identity.cli.commands.SetDefaultCommand;
import xyz.lanlevio.identity.cli.commands.SignCommand;
import xyz.lanlevio.identity.cli.commands.bunker.BunkerCommand;
import xyz.lanlevio.identity.cli.commands.profile.MerchantCommand;
import xyz.lanlevio.identity.cli.commands.profile.ProfileCommand;

/**
 * Nostr identity CLI application.
 *
 * <p>Run with:
 * <pre>
 * java -jar identity-cli-1.2.0-SNAPSHOT.jar [command] [options]
 * </pre>
 */
@CommandLine.Command(
    name = "identity",
    mixinStandardHelpOptions = true,
    version = "identity-cli 1.2.0-SNAPSHOT",
    description = "Nostr identity management CLI. Securely generate, store, and use Nostr identities.",
    subcommands = {
        GenerateCommand.class,
        ListCommand.class,
        ExportCommand.class,
        ImportCommand.class,
        DeleteCommand.class,
        SetDefaultCommand.class,
        SignCommand.class,
        BunkerCommand.class,
        ProfileCommand.class,
        MerchantCommand.class,
        CommandLine.HelpCommand.class
    }
)
public class IdentityMain implements Callable<Integer> {

    private static final Logger LOGGER = LoggerFactory.getLogger(IdentityMain.class);

    @CommandLine.Option(names = {"-v", "--verbose"}, description = "Enable verbose logging")
    private boolean verbose;

    // picocli expands this default from the HOME environment variable.
    @CommandLine.Option(names = "--storage-dir", description = "Identity storage directory (default: ~/.cashu/identities)",
            defaultValue = "${env:HOME}/.cashu/identities")
    private String storageDir;

    /**
     * Main entry point for the identity CLI.
     *
     * @param args command line arguments
     */
    public static void main(String[] args) {
        // Only the argument count is logged, since the arguments can include key material.
        LOGGER.debug("identity_cli_started arg_count={}", args.length);

        // Built before any argument is parsed, so its storage directory comes from
        // IDENTITY_STORAGE_DIR or the default, not from --storage-dir.
        IdentityCliConfiguration configuration = IdentityCliConfiguration.fromDefaults();

        int exit;
        try {
            // The handler set in commandLine() already maps exceptions thrown inside commands to
            // exit code 2. This catch covers failures outside that handler.
            exit = configuration.commandLine().execute(args);
        } catch (Exception e) {
            // Unexpected error - display user-friendly message
            System.err.println("Error: " + extractUserMessage(e));
            LOGGER.error("identity_cli_error message={}", e.getMessage(), e);
            exit = 2;
        } finally {
            // Runs before System.exit, which would end the JVM without closing the bunker
            // connection manager.
            configuration.close();
        }
        System.exit(exit);
    }

    /**
     * Extracts a user-friendly error message from an exception.
     */
    private static String extractUserMessage(Exception e) {
        String message = e.getMessage();
        // A null or blank message becomes, for example, "NullPointerException occurred".
        if (message == null || message.isBlank()) {
            message = e.getClass().getSimpleName() + " occurred";
        }
        // Remove stack trace artifacts
        message = message.replaceAll("\\s+at\\s+[a-zA-Z0-9.$_]+\\([^)]+\\)", "");
        // Removes text from "Caused by:" to the end of that line only, because "." does not match
        // line breaks.
        message = message.replaceAll("Caused by:.*", "");
        return message.trim();
    }

    @Override
    public Integer call() {
        // No subcommand specified, show help
        CommandLine.usage(this, System.out);
        // Running the root command without a subcommand prints usage and returns 0.
        return 0;
    }
}
