/*
 * Stand-in: part of the replacement for the nsecBunker admin client library, which cannot be had
 * here. See README.md ("stubs/").
 */
package xyz.lanlevio.nsecbunker.admin;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import nostr.crypto.bech32.Bech32;
import nostr.crypto.bech32.Bech32Prefix;
import nostr.crypto.schnorr.Schnorr;
import nostr.util.NostrUtil;

import xyz.lanlevio.nsecbunker.core.model.BunkerKey;

/**
 * Manages the keys held by the bunker. A key created or imported with a passphrase starts
 * locked until {@link #unlockKey(String, String)} gets that passphrase.
 */
public class KeyManager {

    private final NsecBunkerAdminClient client;

    KeyManager(NsecBunkerAdminClient client) {
        this.client = client;
    }

    /**
     * Creates a new random key.
     *
     * @param name unique key name
     * @param passphrase passphrase, or null for an unlocked key
     * @return future with the key; fails with AdminException if the name is taken
     */
    public CompletableFuture<BunkerKey> createKey(String name, String passphrase) {
        return client.request(store -> store.update(
            state -> add(state, name, NostrUtil.bytesToHex(Schnorr.generatePrivateKey()), passphrase)));
    }

    /**
     * Imports an existing private key.
     *
     * @param name unique key name
     * @param nsec private key as nsec or 64 hex characters
     * @param passphrase passphrase, or null for an unlocked key
     * @return future with the key; fails with AdminException if the name is taken or the key is
     *     malformed
     */
    public CompletableFuture<BunkerKey> createKey(String name, String nsec, String passphrase) {
        return client.request(store -> store.update(state -> {
            String privateKeyHex = NsecBunkerAdminClient.toHexKey(nsec, "nsec");
            if (privateKeyHex == null) {
                throw new AdminException("Invalid private key: expected nsec or 64 hex characters");
            }
            return add(state, name, privateKeyHex, passphrase);
        }));
    }

    /**
     * Lists the held keys.
     *
     * @return future with the keys
     */
    public CompletableFuture<List<BunkerKey>> listKeys() {
        return client.request(store -> store.read(state -> state.keys.stream().map(KeyManager::toBunkerKey).toList()));
    }

    /**
     * Returns a key by name.
     *
     * @param name key name
     * @return future with the key; fails with AdminException if there is none
     */
    public CompletableFuture<BunkerKey> getKeyDetails(String name) {
        return client.request(store -> store.read(state -> toBunkerKey(find(state, name))));
    }

    /**
     * Unlocks a key with its passphrase.
     *
     * @param name key name
     * @param passphrase the passphrase
     * @return future with true if the key is now unlocked, false if the passphrase is wrong
     */
    public CompletableFuture<Boolean> unlockKey(String name, String passphrase) {
        return client.request(store -> store.update(state -> {
            BunkerStore.StoredKey key = find(state, name);
            if (key.locked) {
                if (!hash(key.passphraseSalt, passphrase).equals(key.passphraseHash)) {
                    return false;
                }
                key.locked = false;
            }
            return true;
        }));
    }

    /**
     * Deletes a key.
     *
     * @param name key name
     * @return future with true if a key was deleted
     */
    public CompletableFuture<Boolean> deleteKey(String name) {
        return client.request(store -> store.update(state -> state.keys.removeIf(k -> k.name.equals(name))));
    }

    private static BunkerStore.StoredKey find(BunkerStore.State state, String name) {
        return state.keys.stream()
            .filter(k -> k.name.equals(name))
            .findFirst()
            .orElseThrow(() -> new AdminException("Key not found: " + name));
    }

    private static BunkerKey add(BunkerStore.State state, String name, String privateKeyHex, String passphrase) {
        if (name == null || name.isBlank()) {
            throw new AdminException("Key name is required");
        }
        if (state.keys.stream().anyMatch(k -> k.name.equals(name))) {
            throw new AdminException("Key already exists: " + name);
        }
        BunkerStore.StoredKey key = new BunkerStore.StoredKey();
        key.name = name;
        key.privateKeyHex = privateKeyHex;
        try {
            key.pubkeyHex = NostrUtil.bytesToHex(Schnorr.genPubKey(NostrUtil.hexToBytes(privateKeyHex)));
        } catch (Exception e) {
            throw new AdminException("Invalid private key: " + e.getMessage());
        }
        if (state.keys.stream().anyMatch(k -> k.pubkeyHex.equals(key.pubkeyHex))) {
            throw new AdminException("The bunker already holds this key");
        }
        if (passphrase != null && !passphrase.isEmpty()) {
            key.passphraseSalt = NostrUtil.bytesToHex(NostrUtil.createRandomByteArray(16));
            key.passphraseHash = hash(key.passphraseSalt, passphrase);
            key.locked = true;
        }
        state.keys.add(key);
        return toBunkerKey(key);
    }

    private static String hash(String salt, String passphrase) {
        return NsecBunkerAdminClient.sha256Hex((salt + passphrase).getBytes(StandardCharsets.UTF_8));
    }

    private static BunkerKey toBunkerKey(BunkerStore.StoredKey key) {
        return new BunkerKey(key.name, key.pubkeyHex, Bech32.toBech32(Bech32Prefix.NPUB, key.pubkeyHex),
            key.locked, key.description);
    }
}
