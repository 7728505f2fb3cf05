/*
 * Reports a bunker disconnect and, with --clear-config, deletes bunker.properties from the storage
 * directory. Without that flag nothing on disk changes and only a message is printed. Clearing
 * asks for confirmation unless --force is given. Every outcome other than an exception exits with
 * 0, including a missing file and a cancelled prompt.
 */
package xyz.lanlevio.identity.cli.commands.bunker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

import xyz.lanlevio.identity.cli.util.PasswordPrompt;

/**
 * Command to disconnect from nsecBunker.
 *
 * Optionally clears the bunker configuration from local storage.
 *
 * Example usage:
 * <pre>
 * identity bunker disconnect
 * identity bunker disconnect --clear-config
 * </pre>
 */
@Command(
    name = "disconnect",
    description = "Disconnect from nsecBunker",
    mixinStandardHelpOptions = true
)
public class BunkerDisconnectCommand implements Callable<Integer> {

    private static final String CONFIG_FILE_NAME = "bunker.properties";

    @Option(
        names = "--clear-config",
        description = "Remove bunker configuration (requires reconfiguration to reconnect)"
    )
    private boolean clearConfig;

    /**
     * Only affects the confirmation before --clear-config; it has no effect otherwise.
     */
    @Option(
        names = {"-f", "--force"},
        description = "Skip confirmation prompts"
    )
    private boolean force;

    @Option(
        names = "--storage-dir",
        description = "Identity storage directory",
        defaultValue = "${env:HOME}/.cashu/identities"
    )
    private String storageDir;

    @Override
    public Integer call() {
        try {
            Path configFile = Paths.get(storageDir).resolve(CONFIG_FILE_NAME);

            // A missing configuration counts as success, with exit code 0.
            if (!Files.exists(configFile)) {
                System.out.println("No bunker configuration found.");
                return 0;
            }

            // Confirm destructive operation
            if (clearConfig && !force) {
                System.out.println("This will remove your bunker configuration.");
                System.out.println("You will need to reconfigure to connect again.");
                System.out.println();

                // false is passed as the default answer for the confirmation.
                boolean confirmed = PasswordPrompt.promptForConfirmation(
                    "Are you sure you want to clear the configuration?",
                    false
                );

                if (!confirmed) {
                    System.out.println("Cancelled.");
                    return 0;
                }
            }

            // deleteIfExists does not fail if the file disappeared after the existence check
            // above.
            if (clearConfig) {
                // Delete config file
                Files.deleteIfExists(configFile);
                System.out.println("✓ Bunker configuration cleared.");
                System.out.println("\nTo reconfigure, run:");
                System.out.println("  identity bunker configure --help");
            } else {
                // Only report the disconnect; the configuration is kept
                System.out.println("✓ Bunker disconnected.");
                System.out.println("\nConfiguration preserved. To clear it, run:");
                System.out.println("  identity bunker disconnect --clear-config");
            }

            return 0;

        } catch (IOException e) {
            System.err.println("Error: " + e.getMessage());
            return 1;
        } catch (Exception e) {
            System.err.println("Unexpected error: " + e.getMessage());
            e.printStackTrace();
            return 1;
        }
    }
}
