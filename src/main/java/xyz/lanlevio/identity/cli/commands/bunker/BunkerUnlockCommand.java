/*
 * Unlocks a named, passphrase-protected bunker key through a BunkerConnectionPort and reports the
 * outcome as an exit code. call() first checks that a port was injected. It then prompts for the
 * passphrase, hands it with the key name to unlockKey and waits on the result with join(). A false
 * result, a missing port or any thrown exception gives exit code 1 with a message on standard
 * error, while success prints a check line and returns 0.
 */
package xyz.lanlevio.identity.cli.commands.bunker;

import java.util.Arrays;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.cli.util.PasswordPrompt;

/**
 * Command to unlock a passphrase-protected key in nsecBunker.
 *
 * Example usage:
 * <pre>
 * identity bunker unlock "Work"
 * </pre>
 */
@Command(
    name = "unlock",
    description = "Unlock a passphrase-protected key in nsecBunker",
    mixinStandardHelpOptions = true
)
public class BunkerUnlockCommand implements Callable<Integer> {

    /**
     * The first positional argument, which is also put into the prompt text and into every
     * message.
     */
    @Parameters(
        index = "0",
        description = "Name of the key to unlock"
    )
    private String keyName;

    @Option(
        names = "--storage-dir",
        description = "Identity storage directory",
        defaultValue = "${env:HOME}/.cashu/identities"
    )
    private String storageDir;

    /**
     * Stays null when the no-arg constructor is used, and call() treats that as an unconfigured
     * bunker.
     */
    private final BunkerConnectionPort connectionPort;

    /**
     * No-arg constructor used when the bunker is not configured.
     */
    public BunkerUnlockCommand() {
        this.connectionPort = null;
    }

    public BunkerUnlockCommand(BunkerConnectionPort connectionPort) {
        this.connectionPort = connectionPort;
    }

    @Override
    public Integer call() {
        if (connectionPort == null) {
            System.err.println("Error: Bunker not configured");
            System.err.println("Run 'identity bunker configure' first");
            return 1;
        }

        try {
            char[] passphraseChars = PasswordPrompt.promptForPassword("Passphrase for '" + keyName + "': ");
            String passphrase = new String(passphraseChars);
            // Clears the prompt's char array as soon as its contents have been copied into the
            // String.
            Arrays.fill(passphraseChars, '\0');

            // join() blocks until the bunker answers. A false answer, such as for a wrong
            // passphrase, exits with 1.
            if (!connectionPort.unlockKey(keyName, passphrase).join()) {
                System.err.println("Error: Failed to unlock key '" + keyName + "'. Wrong passphrase?");
                return 1;
            }
            System.out.println("✓ Key '" + keyName + "' unlocked");
            return 0;

        } catch (Exception e) {
            // Uses the cause's message when there is one, so a failure wrapped by join() reports
            // the underlying error rather than the wrapper's text.
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            System.err.println("Error: " + message);
            return 1;
        }
    }
}
