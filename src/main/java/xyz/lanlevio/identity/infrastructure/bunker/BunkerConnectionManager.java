/*
 * Adapts a bunker admin client to the identity layer's bunker port. It holds the bunker pubkey,
 * the admin private key and the relay list, builds and connects a client on demand, and turns
 * remote key records into BunkerIdentity values. Two atomic references share the state: the
 * connection state and the live client. Each key operation goes through ensureConnected, which
 * either reuses the client or runs connect first, then chains the remote call and logs the outcome
 * without changing it. Timeouts set through the setters are read only when connect builds a new
 * client, and close blocks until disconnect has finished.
 */
package xyz.lanlevio.identity.infrastructure.bunker;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import nostr.crypto.bech32.Bech32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.PublicKey;
import xyz.lanlevio.nsecbunker.admin.NsecBunkerAdminClient;
import xyz.lanlevio.nsecbunker.core.exception.BunkerConnectionException;
import xyz.lanlevio.nsecbunker.core.model.BunkerKey;

/**
 * Adapter implementing {@link BunkerConnectionPort} using NsecBunkerAdminClient.
 * <p>
 * This class manages the connection lifecycle to a bunker instance and implements
 * key management operations by delegating to the {@link NsecBunkerAdminClient}.
 * </p>
 */
public class BunkerConnectionManager implements BunkerConnectionPort, AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(BunkerConnectionManager.class);

    private final String bunkerPubkey;
    /**
     * Passed only to the client builder. Unlike the bunker pubkey, it never appears in a log line.
     */
    private final String adminPrivateKey;
    /**
     * Copied once with List.copyOf, so it is unmodifiable and a null element is rejected at
     * construction. The same list is handed to every BunkerIdentity this class builds.
     */
    private final List<String> relays;

    /**
     * Starts at DISCONNECTED. connect moves it through CONNECTING to CONNECTED or FAILED, and
     * disconnect moves it through DISCONNECTING back to DISCONNECTED.
     */
    private final AtomicReference<ConnectionState> state = new AtomicReference<>(ConnectionState.DISCONNECTED);
    /**
     * Null until a connect succeeds and again after any disconnect. isConnected needs this to be
     * non-null as well as the state to be CONNECTED.
     */
    private final AtomicReference<NsecBunkerAdminClient> clientRef = new AtomicReference<>();

    /**
     * Read only inside connect when the client is built, so a new value has no effect on a client
     * that already exists.
     */
    private Duration connectTimeout = Duration.ofSeconds(30);
    private Duration requestTimeout = Duration.ofSeconds(60);

    // Health tracking (volatile for safe publication, not atomicity)
    private volatile long lastPingTime = 0;

    /**
     * Creates a new BunkerConnectionManager.
     *
     * @param bunkerPubkey    hex-encoded public key of the bunker
     * @param adminPrivateKey private key of the admin/client
     * @param relays          list of relay URLs for bunker communication
     */
    public BunkerConnectionManager(String bunkerPubkey, String adminPrivateKey, List<String> relays) {
        this.bunkerPubkey = Objects.requireNonNull(bunkerPubkey, "Bunker pubkey cannot be null");
        this.adminPrivateKey = Objects.requireNonNull(adminPrivateKey, "Admin private key cannot be null");
        // A null list fails here with NullPointerException, before the emptiness check below can
        // throw IllegalArgumentException.
        this.relays = List.copyOf(Objects.requireNonNull(relays, "Relays cannot be null"));

        if (relays.isEmpty()) {
            throw new IllegalArgumentException("At least one relay URL is required");
        }
    }

    // ========================================================================
    // Connection Lifecycle
    // ========================================================================

    @Override
    public CompletableFuture<Void> connect() {
        // The work runs on runAsync's default executor, so the blocking client connect never runs
        // on the caller's thread.
        return CompletableFuture.runAsync(() -> {
            // Only CONNECTED short-circuits. FAILED, DISCONNECTED and CONNECTING all go on to
            // build a fresh client.
            if (state.get() == ConnectionState.CONNECTED) {
                LOGGER.debug("bunker_connection already_connected bunker_pubkey={}",
                    truncatePubkey(bunkerPubkey));
                return;
            }

            state.set(ConnectionState.CONNECTING);
            LOGGER.info("bunker_connection connecting bunker_pubkey={} relays={}",
                truncatePubkey(bunkerPubkey), relays.size());

            try {
                NsecBunkerAdminClient client = NsecBunkerAdminClient.builder()
                    .bunkerPubkey(bunkerPubkey)
                    .adminPrivateKey(adminPrivateKey)
                    .relays(relays)
                    .connectTimeout(connectTimeout)
                    .requestTimeout(requestTimeout)
                    .autoReconnect(true)
                    .useEphemeralKey(false)
                    .build();

                // The client is published only after this call returns, so isConnected stays false
                // while the connection is still being set up.
                client.connect();

                clientRef.set(client);
                // clientRef is set before the state becomes CONNECTED, so a reader that sees
                // CONNECTED also finds a client.
                state.set(ConnectionState.CONNECTED);
                lastPingTime = System.currentTimeMillis();

                LOGGER.info("bunker_connection connected bunker_pubkey={}",
                    truncatePubkey(bunkerPubkey));

            } catch (BunkerConnectionException e) {
                // The BunkerConnectionException is rewrapped as a RuntimeException so that the
                // returned future completes exceptionally and callers chained through
                // ensureConnected fail too.
                state.set(ConnectionState.FAILED);
                LOGGER.error("bunker_connection failed bunker_pubkey={} error={}",
                    truncatePubkey(bunkerPubkey), e.getMessage(), e);
                throw new RuntimeException("Failed to connect to bunker: " + e.getMessage(), e);
            }
        });
    }

    @Override
    public CompletableFuture<Void> disconnect() {
        return CompletableFuture.runAsync(() -> {
            NsecBunkerAdminClient client = clientRef.get();
            // With no client there is nothing to close, so the state is simply reset and the
            // future completes normally.
            if (client == null) {
                state.set(ConnectionState.DISCONNECTED);
                return;
            }

            state.set(ConnectionState.DISCONNECTING);
            LOGGER.info("bunker_connection disconnecting bunker_pubkey={}",
                truncatePubkey(bunkerPubkey));

            try {
                client.disconnect();
                // The client is disconnected and then closed. Any exception from either step is
                // logged at warn and swallowed, so disconnect never fails its future.
                client.close();
            } catch (Exception e) {
                LOGGER.warn("bunker_connection disconnect_error bunker_pubkey={} error={}",
                    truncatePubkey(bunkerPubkey), e.getMessage());
            } finally {
                // This runs on both success and error, so after disconnect the manager always
                // reports DISCONNECTED with no client.
                clientRef.set(null);
                state.set(ConnectionState.DISCONNECTED);
                LOGGER.info("bunker_connection disconnected bunker_pubkey={}",
                    truncatePubkey(bunkerPubkey));
            }
        });
    }

    @Override
    public boolean isConnected() {
        return state.get() == ConnectionState.CONNECTED && clientRef.get() != null;
    }

    @Override
    public ConnectionState getConnectionState() {
        return state.get();
    }

    @Override
    public CompletableFuture<String> ping() {
        // ensureConnected may connect first. whenComplete only records the ping time and logs; the
        // pong or the error passes through unchanged.
        return ensureConnected().thenCompose(client -> client.ping())
            .whenComplete((pong, error) -> {
                if (error == null) {
                    lastPingTime = System.currentTimeMillis();
                    LOGGER.debug("bunker_ping success bunker_pubkey={}",
                        truncatePubkey(bunkerPubkey));
                } else {
                    LOGGER.warn("bunker_ping failed bunker_pubkey={} error={}",
                        truncatePubkey(bunkerPubkey), error.getMessage());
                }
            });
    }

    @Override
    public CompletableFuture<HealthStatus> healthCheck() {
        // Unlike the key operations, a health check never auto-connects. It reports disconnected
        // at once.
        if (!isConnected()) {
            return CompletableFuture.completedFuture(HealthStatus.disconnected());
        }

        long startTime = System.currentTimeMillis();

        return ping()
            .thenCompose(pong -> listKeys())
            .thenApply(keys -> {
                // Latency covers both round trips: a 40 ms ping plus a 60 ms key listing gives
                // about 100.
                long latency = System.currentTimeMillis() - startTime;
                return HealthStatus.healthy(latency, keys.size());
            })
            .exceptionally(error -> {
                LOGGER.warn("bunker_health_check failed bunker_pubkey={} error={}",
                    truncatePubkey(bunkerPubkey), error.getMessage());
                // Any failure in ping, listing or mapping becomes an unhealthy status, so this
                // future itself does not complete exceptionally.
                return HealthStatus.unhealthy(error.getMessage());
            });
    }

    // ========================================================================
    // Remote Key Management
    // ========================================================================

    @Override
    public CompletableFuture<BunkerIdentity> createKey(String keyName, String passphrase) {
        // Checked before any async work, so a null name throws to the caller at once rather than
        // inside the future. The passphrase is not checked and may be null.
        Objects.requireNonNull(keyName, "Key name cannot be null");

        LOGGER.info("bunker_key creating key_name={}", keyName);

        return ensureConnected()
            .thenCompose(client -> client.keyManager().createKey(keyName, passphrase))
            .thenApply(this::toBunkerIdentity)
            .whenComplete((identity, error) -> {
                if (error == null) {
                    LOGGER.info("bunker_key created key_name={} npub={}",
                        keyName, truncatePubkey(identity.getPublicKey().toHex()));
                } else {
                    LOGGER.error("bunker_key create_failed key_name={} error={}",
                        keyName, error.getMessage(), error);
                }
            });
    }

    @Override
    public CompletableFuture<BunkerIdentity> importKey(String keyName, String nsec, String passphrase) {
        Objects.requireNonNull(keyName, "Key name cannot be null");
        Objects.requireNonNull(nsec, "Nsec cannot be null");

        LOGGER.info("bunker_key importing key_name={}", keyName);

        // Uses the three-argument createKey with the nsec. The nsec is never logged.
        return ensureConnected()
            .thenCompose(client -> client.keyManager().createKey(keyName, nsec, passphrase))
            .thenApply(this::toBunkerIdentity)
            .whenComplete((identity, error) -> {
                if (error == null) {
                    LOGGER.info("bunker_key imported key_name={} npub={}",
                        keyName, truncatePubkey(identity.getPublicKey().toHex()));
                } else {
                    LOGGER.error("bunker_key import_failed key_name={} error={}",
                        keyName, error.getMessage(), error);
                }
            });
    }

    @Override
    public CompletableFuture<List<BunkerIdentity>> listKeys() {
        // Each remote record goes through toBunkerIdentity. One record with no usable public key
        // fails the whole list, and with it findKeyByPublicKey and healthCheck.
        return ensureConnected()
            .thenCompose(client -> client.keyManager().listKeys())
            .thenApply(keys -> keys.stream()
                .map(this::toBunkerIdentity)
                .collect(Collectors.toList()))
            .whenComplete((keys, error) -> {
                if (error == null) {
                    LOGGER.debug("bunker_keys listed count={}", keys.size());
                } else {
                    LOGGER.error("bunker_keys list_failed error={}", error.getMessage(), error);
                }
            });
    }

    @Override
    public CompletableFuture<Optional<BunkerIdentity>> getKey(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");

        return ensureConnected()
            .thenCompose(client -> client.keyManager().getKeyDetails(keyName))
            .thenApply(key -> Optional.of(toBunkerIdentity(key)))
            .exceptionally(error -> {
                // Check if this is a "key not found" error
                if (isKeyNotFoundError(error)) {
                    LOGGER.debug("bunker_key not_found key_name={}", keyName);
                    return Optional.empty();
                }
                throw new RuntimeException(error);
            });
    }

    /**
     * Determines if an error indicates the key was not found.
     */
    private boolean isKeyNotFoundError(Throwable error) {
        // Only a "not found" message anywhere in the chain counts, so a connection, timeout or
        // permission error from the bunker still fails the future instead of reading as a missing
        // key.
        Throwable current = error;
        // Walks the whole cause chain. For example, a CompletionException wrapping an exception
        // whose message is "Key Not Found" matches on the inner message.
        while (current != null) {
            String message = current.getMessage();
            if (message != null && message.toLowerCase().contains("not found")) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    @Override
    public CompletableFuture<Optional<BunkerIdentity>> findKeyByPublicKey(PublicKey publicKey) {
        Objects.requireNonNull(publicKey, "Public key cannot be null");

        String pubkeyHex = publicKey.toHex();

        // There is no lookup by key, so every key is fetched and filtered here. Hex is compared
        // ignoring case, and the first match wins if several keys share a pubkey.
        return listKeys()
            .thenApply(keys -> keys.stream()
                .filter(key -> key.getPublicKey().toHex().equalsIgnoreCase(pubkeyHex))
                .findFirst());
    }

    @Override
    public CompletableFuture<Boolean> unlockKey(String keyName, String passphrase) {
        Objects.requireNonNull(keyName, "Key name cannot be null");
        Objects.requireNonNull(passphrase, "Passphrase cannot be null");

        LOGGER.info("bunker_key unlocking key_name={}", keyName);

        return ensureConnected()
            .thenCompose(client -> client.keyManager().unlockKey(keyName, passphrase))
            .whenComplete((success, error) -> {
                // A false result without an error is returned as it is and not logged. Only
                // success and exceptions are recorded.
                if (error == null && success) {
                    LOGGER.info("bunker_key unlocked key_name={}", keyName);
                } else if (error != null) {
                    LOGGER.error("bunker_key unlock_failed key_name={} error={}",
                        keyName, error.getMessage(), error);
                }
            });
    }

    @Override
    public CompletableFuture<Boolean> deleteKey(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");

        LOGGER.info("bunker_key deleting key_name={}", keyName);

        return ensureConnected()
            .thenCompose(client -> client.keyManager().deleteKey(keyName))
            .whenComplete((success, error) -> {
                // As in unlockKey, a false result from the bunker is passed through silently.
                if (error == null && success) {
                    LOGGER.info("bunker_key deleted key_name={}", keyName);
                } else if (error != null) {
                    LOGGER.error("bunker_key delete_failed key_name={} error={}",
                        keyName, error.getMessage(), error);
                }
            });
    }

    // ========================================================================
    // Configuration
    // ========================================================================

    @Override
    public String getBunkerPubkey() {
        return bunkerPubkey;
    }

    @Override
    public List<String> getRelays() {
        // Returns the unmodifiable copy made in the constructor, so callers cannot change the
        // relays.
        return relays;
    }

    @Override
    public void setConnectionTimeout(Duration timeout) {
        // Takes effect on the next connect. An already built client keeps the timeout it was
        // created with.
        this.connectTimeout = Objects.requireNonNull(timeout, "Timeout cannot be null");
    }

    @Override
    public void setRequestTimeout(Duration timeout) {
        this.requestTimeout = Objects.requireNonNull(timeout, "Timeout cannot be null");
    }

    @Override
    public void close() {
        // Blocks the calling thread until disconnect completes. Because disconnect swallows client
        // errors, join normally returns.
        disconnect().join();
    }

    // ========================================================================
    // Access to underlying client (for advanced operations)
    // ========================================================================

    /**
     * Returns the underlying NsecBunkerAdminClient if connected.
     *
     * @return the client, or empty Optional if not connected
     */
    public Optional<NsecBunkerAdminClient> getAdminClient() {
        // ofNullable covers another thread clearing clientRef between the isConnected check and
        // this read.
        return isConnected() ? Optional.ofNullable(clientRef.get()) : Optional.empty();
    }

    // ========================================================================
    // Private Helpers
    // ========================================================================

    /**
     * Ensures the client is connected, auto-connecting if necessary.
     */
    private CompletableFuture<NsecBunkerAdminClient> ensureConnected() {
        NsecBunkerAdminClient client = clientRef.get();
        // Fast path: a live client is returned in an already completed future without any async
        // hop.
        if (client != null && isConnected()) {
            return CompletableFuture.completedFuture(client);
        }

        // Auto-connect if not connected
        return connect().thenApply(v -> {
            NsecBunkerAdminClient newClient = clientRef.get();
            // If another thread's disconnect clears the client after connect finishes but before
            // this read, the operation fails instead of passing on null.
            if (newClient == null) {
                throw new IllegalStateException("Client not available after connect");
            }
            return newClient;
        });
    }

    /**
     * Converts a BunkerKey to a BunkerIdentity domain object.
     */
    private BunkerIdentity toBunkerIdentity(BunkerKey key) {
        // Throws IllegalStateException when the record has no usable public key. Inside a future
        // chain this fails that operation.
        PublicKey publicKey = resolvePublicKey(key);

        return new BunkerIdentity(
            key.getName(),
            publicKey,
            relays,
            key.isLocked(),
            key.getDescription()
        );
    }

    /**
     * Resolves the public key from a BunkerKey, handling both hex and npub formats.
     * <p>
     * A key may carry only 'npub' (bech32 format) or only 'pubkey' (hex format).
     * This method handles both cases.
     * </p>
     *
     * @param key the BunkerKey from the API
     * @return the resolved PublicKey
     * @throws IllegalStateException if neither hex nor npub is available or valid
     */
    private PublicKey resolvePublicKey(BunkerKey key) {
        // Try hex format first
        if (key.getPubkeyHex() != null && !key.getPubkeyHex().isEmpty()) {
            // Hex wins when the record carries both forms, so the npub is never decoded in that
            // case.
            return PublicKey.fromHex(key.getPubkeyHex());
        }

        // Fall back to npub (bech32) format - needs conversion
        String npub = key.getNpub();
        // A missing npub, or one without the npub prefix, falls through to the final exception
        // rather than being decoded.
        if (npub != null && npub.startsWith("npub")) {
            try {
                // Any decoding or parsing failure is wrapped with the offending npub so the bad
                // record can be identified.
                String hex = Bech32.fromBech32(npub);
                return PublicKey.fromHex(hex);
            } catch (Exception e) {
                throw new IllegalStateException("Failed to decode npub: " + npub, e);
            }
        }

        throw new IllegalStateException("BunkerKey has no valid public key: name=" + key.getName());
    }

    private static String truncatePubkey(String pubkey) {
        // Strings longer than 16 keep their first and last 8 characters. A 64-character hex key
        // becomes 8 + "..." + 8 = 19 characters, while shorter strings or null are returned
        // unchanged.
        if (pubkey != null && pubkey.length() > 16) {
            return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
        }
        return pubkey;
    }
}
