package xyz.lanlevio.identity.domain;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A Nostr public key: the 32-byte x-only secp256k1 key, held as lowercase hex.
 */
public final class PublicKey {

    /**
     * Either case is accepted. Keys are stored in lowercase, so "AB…" and "ab…" are equal and hash
     * alike.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("^[0-9a-fA-F]{64}$");

    private final String hex;

    private PublicKey(String hex) {
        this.hex = hex;
    }

    /**
     * Creates a public key from 64 hex characters of either case.
     *
     * @param hex the key in hex
     * @return the public key
     * @throws IllegalArgumentException if the value is not 64 hex characters
     */
    public static PublicKey fromHex(String hex) {
        Objects.requireNonNull(hex, "Public key hex cannot be null");
        if (!HEX_PATTERN.matcher(hex).matches()) {
            throw new IllegalArgumentException("Invalid public key: expected 64 hex characters");
        }
        return new PublicKey(hex.toLowerCase());
    }

    /**
     * Converts a nostr-java public key.
     *
     * @param key the nostr-java key
     * @return the domain key
     */
    public static PublicKey fromNostrJava(nostr.base.PublicKey key) {
        // This goes through fromHex, so nostr-java keys get the same check and lowercasing.
        return fromHex(key.toHexString());
    }

    /**
     * Returns the key as lowercase hex.
     *
     * @return 64 hex characters
     */
    public String toHex() {
        return hex;
    }

    /**
     * Returns the key in bech32 npub form.
     *
     * @return the npub
     */
    public String toNpub() {
        return new nostr.base.PublicKey(hex).toBech32String();
    }

    @Override
    public boolean equals(Object o) {
        // Equality is on the lowercased hex only.
        return o instanceof PublicKey other && hex.equals(other.hex);
    }

    @Override
    public int hashCode() {
        return hex.hashCode();
    }

    @Override
    public String toString() {
        return hex;
    }
}
