/*
 * Reports the health of the configured bunker and returns 0 only when the health check says it is
 * healthy. The public key and relays are printed before connecting, so they show even when
 * connecting fails. connect and healthCheck are awaited in that order. The connection state is
 * printed on both the success and the failure path.
 */
package xyz.lanlevio.identity.cli.commands.bunker;

import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort.HealthStatus;

/**
 * Command to show the nsecBunker connection status.
 *
 * Connects to the configured bunker and reports its health.
 *
 * Example usage:
 * <pre>
 * identity bunker status
 * </pre>
 */
@Command(
    name = "status",
    description = "Show nsecBunker connection status",
    mixinStandardHelpOptions = true
)
public class BunkerStatusCommand implements Callable<Integer> {

    @Option(
        names = "--storage-dir",
        description = "Identity storage directory",
        defaultValue = "${env:HOME}/.cashu/identities"
    )
    private String storageDir;

    /**
     * This is null when the command is built with the no-arg constructor; call checks for that
     * before anything else.
     */
    private final BunkerConnectionPort connectionPort;

    /**
     * No-arg constructor used when the bunker is not configured.
     */
    public BunkerStatusCommand() {
        this.connectionPort = null;
    }

    /**
     * There is no null check here, so passing null behaves like the no-arg constructor.
     */
    public BunkerStatusCommand(BunkerConnectionPort connectionPort) {
        this.connectionPort = connectionPort;
    }

    @Override
    public Integer call() {
        if (connectionPort == null) {
            System.err.println("Error: Bunker not configured");
            System.err.println("Run 'identity bunker configure' first");
            return 1;
        }

        System.out.println("Bunker:  " + connectionPort.getBunkerPubkey());
        System.out.println("Relays:  " + String.join(", ", connectionPort.getRelays()));

        try {
            // join blocks until connect finishes. A failed future surfaces here as a
            // CompletionException that wraps the real error.
            connectionPort.connect().join();
            HealthStatus health = connectionPort.healthCheck().join();

            System.out.println("State:   " + connectionPort.getConnectionState());
            // An unhealthy status is an answer, not an exception, so it takes this path and prints
            // the status's own message.
            if (!health.healthy()) {
                System.err.println("Error: Bunker unhealthy: " + health.message());
                return 1;
            }
            System.out.println("Health:  healthy");
            System.out.println("Latency: " + health.latencyMs() + " ms");
            System.out.println("Keys:    " + health.keyCount());
            return 0;

        } catch (Exception e) {
            // Unwrapping the cause shows the underlying reason instead of the wrapper's message.
            // If there is no cause, the exception's own message is used.
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            System.out.println("State:   " + connectionPort.getConnectionState());
            System.err.println("Error: " + message);
            return 1;
        }
    }
}
