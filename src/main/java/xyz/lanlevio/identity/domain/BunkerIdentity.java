package xyz.lanlevio.identity.domain;

import java.util.List;
import java.util.Objects;

/**
 * An identity whose private key is held by a remote nsecBunker.
 *
 * <p>Its ID is the hex public key, so it can serve as the local identity ID.
 */
public final class BunkerIdentity {

    private final String keyName;
    private final PublicKey publicKey;
    private final List<String> relays;
    private final boolean locked;
    private final String description;

    /**
     * Creates a bunker identity.
     *
     * @param keyName the key's name in the bunker
     * @param publicKey the key's public key
     * @param relays relays through which the bunker is reached
     * @param locked whether the key waits for its passphrase
     * @param description optional description, may be null
     */
    public BunkerIdentity(String keyName, PublicKey publicKey, List<String> relays,
                          boolean locked, String description) {
        this.keyName = Objects.requireNonNull(keyName, "Key name cannot be null");
        this.publicKey = Objects.requireNonNull(publicKey, "Public key cannot be null");
        // This is an unmodifiable copy. A null list or a null relay throws NullPointerException.
        this.relays = List.copyOf(relays);
        this.locked = locked;
        this.description = description;
    }

    /**
     * Returns the identity ID, the hex public key.
     *
     * @return the ID
     */
    public String getId() {
        // Two instances with the same public key get the same ID, whatever their key names.
        return publicKey.toHex();
    }

    public String getKeyName() {
        return keyName;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public boolean isLocked() {
        return locked;
    }
}
