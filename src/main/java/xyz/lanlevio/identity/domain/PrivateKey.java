package xyz.lanlevio.identity.domain;

import java.util.Objects;

/**
 * A 32-byte Nostr (secp256k1) private key.
 *
 * <p>The raw bytes are copied in and out, so callers cannot change the stored key.
 */
public final class PrivateKey {

    private static final int KEY_LENGTH = 32;

    private final byte[] rawBytes;

    /**
     * Creates a private key from its raw bytes.
     *
     * @param rawBytes the 32 key bytes
     * @throws IllegalArgumentException if the key is not 32 bytes long
     */
    public PrivateKey(byte[] rawBytes) {
        Objects.requireNonNull(rawBytes, "Private key bytes cannot be null");
        if (rawBytes.length != KEY_LENGTH) {
            throw new IllegalArgumentException(
                "Private key must be " + KEY_LENGTH + " bytes, got " + rawBytes.length);
        }
        // The array is cloned so that the caller zeroing or changing its array leaves this key as
        // it is.
        this.rawBytes = rawBytes.clone();
    }

    /**
     * Converts a nostr-java private key.
     *
     * @param key the nostr-java key
     * @return the domain key
     */
    public static PrivateKey fromNostrJava(nostr.base.PrivateKey key) {
        // The length check happens in the constructor, so a key that is not 32 bytes throws
        // IllegalArgumentException.
        return new PrivateKey(key.getRawData());
    }

    /**
     * Converts this key to a nostr-java private key.
     *
     * @return the nostr-java key
     */
    public nostr.base.PrivateKey toNostrJava() {
        // A new copy is made each time, so whatever the nostr-java key does with its array cannot
        // reach the stored bytes.
        return new nostr.base.PrivateKey(rawBytes.clone());
    }

    /**
     * Returns a copy of the raw key bytes.
     *
     * @return the 32 key bytes
     */
    public byte[] getRawBytes() {
        return rawBytes.clone();
    }
}
