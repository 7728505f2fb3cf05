/*
 * Stand-in: replacement for the nsecBunker admin client library, which cannot be had here. See
 * README.md ("stubs/"). It plays the bunker and its relays in-process: the bunker's state is a
 * JSON file per bunker public key in the folder named by the system property nsecbunker.stub.dir
 * (default <user.home>/.nsecbunker-stub). Nothing goes over the network.
 */
package xyz.lanlevio.nsecbunker.admin;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import nostr.crypto.bech32.Bech32;
import nostr.crypto.schnorr.Schnorr;
import nostr.util.NostrUtil;

import xyz.lanlevio.nsecbunker.core.exception.BunkerConnectionException;
import xyz.lanlevio.nsecbunker.core.model.BunkerEvent;

/**
 * Admin client for an nsecBunker: connection, key management, policies, tokens, and publishing
 * and reading events signed with the bunker's keys.
 */
public class NsecBunkerAdminClient implements AutoCloseable {

    /** Kind of a NIP-09 deletion request. */
    private static final int DELETION_KIND = 5;
    private static final Pattern HEX_KEY = Pattern.compile("^[0-9a-fA-F]{64}$");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String bunkerPubkey;
    private final String adminPrivateKey;
    private final List<String> relays;
    private BunkerStore store;

    private NsecBunkerAdminClient(Builder builder) {
        this.bunkerPubkey = builder.bunkerPubkey;
        this.adminPrivateKey = builder.adminPrivateKey;
        this.relays = builder.relays != null ? List.copyOf(builder.relays) : List.of();
    }

    /**
     * Starts building a client.
     *
     * @return a builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Connects to the bunker.
     *
     * @throws BunkerConnectionException if the bunker key, admin key or a relay URL is malformed
     */
    public void connect() {
        String bunkerHex = toHexKey(bunkerPubkey, "npub");
        if (bunkerHex == null) {
            throw new BunkerConnectionException("Invalid bunker public key: expected 64 hex characters or npub");
        }
        if (toHexKey(adminPrivateKey, "nsec") == null) {
            throw new BunkerConnectionException("Invalid admin private key: expected 64 hex characters or nsec");
        }
        if (relays.isEmpty()) {
            throw new BunkerConnectionException("No relay given");
        }
        for (String relay : relays) {
            if (!isRelayUrl(relay)) {
                throw new BunkerConnectionException("Invalid relay URL: " + relay + " (expected ws:// or wss://)");
            }
        }
        String dir = System.getProperty("nsecbunker.stub.dir",
            System.getProperty("user.home") + "/.nsecbunker-stub");
        store = new BunkerStore(Path.of(dir).resolve(bunkerHex + ".json"));
    }

    /**
     * Disconnects from the bunker.
     */
    public void disconnect() {
        store = null;
    }

    @Override
    public void close() {
        disconnect();
    }

    /**
     * Checks that the bunker answers.
     *
     * @return future with "pong"
     */
    public CompletableFuture<String> ping() {
        return request(s -> "pong");
    }

    public KeyManager keyManager() {
        return new KeyManager(this);
    }

    public PolicyManager policyManager() {
        return new PolicyManager(this);
    }

    public TokenManager tokenManager() {
        return new TokenManager(this);
    }

    /**
     * Signs an event with the held key of a public key and publishes it. The newest event of a
     * public key, kind and d tag replaces the earlier one; a kind-5 event deletes the events its
     * "a" tags name.
     *
     * @param pubkeyHex the signer's public key
     * @param kind event kind
     * @param tags event tags
     * @param content event content
     * @return future with the signed event; fails with AdminException if the bunker holds no
     *     unlocked key for the public key
     */
    public CompletableFuture<BunkerEvent> publishEvent(String pubkeyHex, int kind, List<List<String>> tags,
                                                       String content) {
        String pubkey = pubkeyHex.toLowerCase();
        return request(s -> s.update(state -> {
            BunkerStore.StoredKey key = state.keys.stream()
                .filter(k -> k.pubkeyHex.equals(pubkey))
                .findFirst()
                .orElseThrow(() -> new AdminException("The bunker holds no key for public key " + pubkey));
            if (key.locked) {
                throw new AdminException("Key '" + key.name + "' is locked. Unlock it first");
            }
            BunkerEvent event = sign(key, kind, tags, content);
            // Only "a" tags are honoured here, and every matching event goes whatever its
            // created_at; under NIP-09 relays also delete events named by "e" tags and keep
            // addressable events newer than the request.
            if (kind == DELETION_KIND) {
                for (List<String> tag : tags) {
                    if (tag.size() > 1 && tag.get(0).equals("a")) {
                        state.events.removeIf(e -> tag.get(1).equals(e.kind() + ":" + e.pubkey() + ":" + dTag(e)));
                    }
                }
            }
            // Every kind is replaced here by public key, kind and d tag; under NIP-01 relays
            // replace only kinds 0, 3 and 10000–19999, and 30000–39999 by d tag, and keep other
            // events side by side.
            state.events.removeIf(e -> e.pubkey().equals(pubkey) && e.kind() == kind
                && Objects.equals(dTag(e), dTag(event)));
            state.events.add(event);
            return event;
        }));
    }

    /**
     * Returns the newest event of a public key, kind and d tag.
     *
     * @param pubkeyHex the author's public key
     * @param kind event kind
     * @param dTag value of the d tag, or null for events without one
     * @return future with the event, or empty
     */
    public CompletableFuture<Optional<BunkerEvent>> fetchLatestEvent(String pubkeyHex, int kind, String dTag) {
        String pubkey = pubkeyHex.toLowerCase();
        return request(s -> s.read(state -> state.events.stream()
            .filter(e -> e.pubkey().equals(pubkey) && e.kind() == kind && Objects.equals(dTag(e), dTag))
            .findFirst()));
    }

    /**
     * Runs a request against the bunker's state, as a future.
     */
    <T> CompletableFuture<T> request(Function<BunkerStore, T> call) {
        BunkerStore current = store;
        if (current == null) {
            return CompletableFuture.failedFuture(new BunkerConnectionException("Not connected to the bunker"));
        }
        try {
            return CompletableFuture.completedFuture(call.apply(current));
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Decodes a key given as 64 hex characters or as bech32 with the given prefix.
     *
     * @return lowercase hex, or null if the value is neither
     */
    static String toHexKey(String value, String prefix) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (HEX_KEY.matcher(trimmed).matches()) {
            return trimmed.toLowerCase();
        }
        if (trimmed.startsWith(prefix + "1")) {
            try {
                String hex = Bech32.fromBech32(trimmed);
                return HEX_KEY.matcher(hex).matches() ? hex.toLowerCase() : null;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    static String sha256Hex(byte[] data) {
        try {
            return NostrUtil.bytesToHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isRelayUrl(String relay) {
        try {
            URI uri = new URI(relay.trim());
            return ("ws".equals(uri.getScheme()) || "wss".equals(uri.getScheme())) && uri.getHost() != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static String dTag(BunkerEvent event) {
        return event.tags().stream()
            .filter(tag -> tag.size() > 1 && tag.get(0).equals("d"))
            .map(tag -> tag.get(1))
            .findFirst()
            .orElse(null);
    }

    /**
     * Signs an event as NIP-01 describes: the ID is the SHA-256 of [0, pubkey, created_at, kind,
     * tags, content], signed with BIP-340 Schnorr.
     */
    private static BunkerEvent sign(BunkerStore.StoredKey key, int kind, List<List<String>> tags, String content) {
        long createdAt = Instant.now().getEpochSecond();
        List<List<String>> tagCopy = tags.stream().map(List::copyOf).toList();
        try {
            String serialized = MAPPER.writeValueAsString(
                List.of(0, key.pubkeyHex, createdAt, kind, tagCopy, content));
            String id = sha256Hex(serialized.getBytes(StandardCharsets.UTF_8));
            byte[] sig = Schnorr.sign(NostrUtil.hexToBytes(id), NostrUtil.hexToBytes(key.privateKeyHex),
                NostrUtil.createRandomByteArray(32));
            return new BunkerEvent(id, key.pubkeyHex, createdAt, kind, new ArrayList<>(tagCopy), content,
                NostrUtil.bytesToHex(sig));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Failed to serialize event", e);
        } catch (Exception e) {
            throw new AdminException("Failed to sign event: " + e.getMessage());
        }
    }

    /**
     * Builder for {@link NsecBunkerAdminClient}.
     */
    public static class Builder {
        private String bunkerPubkey;
        private String adminPrivateKey;
        private List<String> relays;

        public Builder bunkerPubkey(String bunkerPubkey) {
            this.bunkerPubkey = bunkerPubkey;
            return this;
        }

        public Builder adminPrivateKey(String adminPrivateKey) {
            this.adminPrivateKey = adminPrivateKey;
            return this;
        }

        public Builder relays(List<String> relays) {
            this.relays = relays;
            return this;
        }

        /** Accepted for the client's interface; the in-process stand-in never waits. */
        public Builder connectTimeout(Duration timeout) {
            return this;
        }

        /** Accepted for the client's interface; the in-process stand-in never waits. */
        public Builder requestTimeout(Duration timeout) {
            return this;
        }

        /** Accepted for the client's interface; the in-process stand-in never drops. */
        public Builder autoReconnect(boolean autoReconnect) {
            return this;
        }

        /** Accepted for the client's interface; the stand-in has no transport key. */
        public Builder useEphemeralKey(boolean useEphemeralKey) {
            return this;
        }

        public NsecBunkerAdminClient build() {
            return new NsecBunkerAdminClient(this);
        }
    }
}
