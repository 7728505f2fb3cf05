package xyz.lanlevio.identity.api.ports;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.PublicKey;

/**
 * Port for the connection to a remote nsecBunker and the keys it holds.
 */
public interface BunkerConnectionPort {

    /**
     * Connects to the bunker through its relays.
     *
     * @return future that completes when connected, or fails with the reason
     */
    CompletableFuture<Void> connect();

    /**
     * Disconnects from the bunker.
     *
     * @return future that completes when disconnected
     */
    CompletableFuture<Void> disconnect();

    /**
     * Tells whether a connection is established.
     *
     * @return true if connected
     */
    boolean isConnected();

    /**
     * Returns the current connection state.
     *
     * @return the state
     */
    ConnectionState getConnectionState();

    /**
     * Pings the bunker.
     *
     * @return future with the bunker's answer
     */
    CompletableFuture<String> ping();

    /**
     * Checks the health of the connection.
     *
     * @return future with the health status; it does not fail
     */
    CompletableFuture<HealthStatus> healthCheck();

    /**
     * Creates a new key in the bunker.
     *
     * @param keyName unique key name
     * @param passphrase passphrase protecting the key, or null
     * @return future with the created identity
     */
    CompletableFuture<BunkerIdentity> createKey(String keyName, String passphrase);

    /**
     * Imports an existing private key into the bunker.
     *
     * @param keyName unique key name
     * @param nsec private key in nsec or hex form
     * @param passphrase passphrase protecting the key, or null
     * @return future with the imported identity
     */
    CompletableFuture<BunkerIdentity> importKey(String keyName, String nsec, String passphrase);

    /**
     * Lists the keys held by the bunker.
     *
     * @return future with the keys
     */
    CompletableFuture<List<BunkerIdentity>> listKeys();

    /**
     * Looks up a key by name.
     *
     * @param keyName key name
     * @return future with the key, or empty if the bunker does not hold it
     */
    CompletableFuture<Optional<BunkerIdentity>> getKey(String keyName);

    /**
     * Looks up a key by its public key.
     *
     * @param publicKey the public key
     * @return future with the key, or empty if the bunker does not hold it
     */
    CompletableFuture<Optional<BunkerIdentity>> findKeyByPublicKey(PublicKey publicKey);

    /**
     * Unlocks a passphrase-protected key.
     *
     * @param keyName key name
     * @param passphrase the key's passphrase
     * @return future with true if unlocked, false if the passphrase is wrong
     */
    CompletableFuture<Boolean> unlockKey(String keyName, String passphrase);

    /**
     * Deletes a key from the bunker.
     *
     * @param keyName key name
     * @return future with true if a key was deleted
     */
    CompletableFuture<Boolean> deleteKey(String keyName);

    /**
     * Returns the bunker's public key as configured.
     *
     * @return the bunker public key
     */
    String getBunkerPubkey();

    /**
     * Returns the relays used to reach the bunker.
     *
     * @return relay URLs
     */
    List<String> getRelays();

    /**
     * Sets the timeout for connecting.
     *
     * @param timeout the timeout
     */
    void setConnectionTimeout(Duration timeout);

    /**
     * Sets the timeout for each request.
     *
     * @param timeout the timeout
     */
    void setRequestTimeout(Duration timeout);

    /**
     * States of the bunker connection.
     */
    enum ConnectionState {
        /**
         * BunkerStatusCommand prints the current state both after a successful health check and
         * after a failed connect, so every state here can reach the user.
         */
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        FAILED
    }

    /**
     * Result of a health check.
     *
     * @param healthy whether the bunker answered
     * @param connected whether a connection was established
     * @param latencyMs time the check took in milliseconds, 0 when not measured
     * @param keyCount number of keys the bunker holds, 0 when not measured
     * @param message reason when not healthy, else null
     */
    record HealthStatus(boolean healthy, boolean connected, long latencyMs, int keyCount, String message) {

        /**
         * Status of a connection that is not established.
         *
         * @return the status
         */
        public static HealthStatus disconnected() {
            // Both healthy and connected are false here, while unhealthy() keeps connected true. A
            // caller that tests only healthy() cannot tell a missing connection from a failed
            // check, so it must also read connected or message.
            return new HealthStatus(false, false, 0, 0, "Not connected");
        }

        /**
         * Status of a bunker that answered.
         *
         * @param latencyMs time the check took in milliseconds
         * @param keyCount number of keys held
         * @return the status
         */
        public static HealthStatus healthy(long latencyMs, int keyCount) {
            // Of these factories, only this one leaves message null; disconnected() and
            // unhealthy() always set it, so a non-null message marks a failure.
            return new HealthStatus(true, true, latencyMs, keyCount, null);
        }

        /**
         * Status of a connected bunker whose check failed.
         *
         * @param message the reason
         * @return the status
         */
        public static HealthStatus unhealthy(String message) {
            // Latency and key count are 0 because nothing was measured; a key count of 0 here does
            // not mean the bunker holds no keys.
            return new HealthStatus(false, true, 0, 0, message);
        }
    }
}
