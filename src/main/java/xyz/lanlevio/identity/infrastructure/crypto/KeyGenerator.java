package xyz.lanlevio.identity.infrastructure.crypto;

import nostr.base.PrivateKey;
import nostr.base.PublicKey;
import nostr.crypto.schnorr.Schnorr;
import nostr.crypto.schnorr.SchnorrException;

/**
 * Generates Nostr keypairs and derives public keys (BIP-340 x-only keys).
 */
public final class KeyGenerator {

    private KeyGenerator() {
    }

    /**
     * A private key and the public key derived from it.
     *
     * @param privateKey the private key
     * @param publicKey the matching public key
     */
    public record KeyPair(PrivateKey privateKey, PublicKey publicKey) {
    }

    /**
     * Generates a new random keypair.
     *
     * @return the keypair
     */
    public static KeyPair generateKeyPair() {
        // These are nostr-java key types, not the domain ones.
        PrivateKey privateKey = new PrivateKey(Schnorr.generatePrivateKey());
        return new KeyPair(privateKey, derivePublicKey(privateKey));
    }

    /**
     * Derives the public key of a private key.
     *
     * @param privateKey the private key
     * @return the matching public key
     * @throws IllegalArgumentException if the private key is not a valid secp256k1 scalar
     */
    public static PublicKey derivePublicKey(PrivateKey privateKey) {
        try {
            // This gives the 32-byte x-only public key.
            return new PublicKey(Schnorr.genPubKey(privateKey.getRawData()));
        } catch (SchnorrException e) {
            // The checked SchnorrException is wrapped unchecked, and the original stays as the
            // cause.
            throw new IllegalArgumentException("Invalid private key: " + e.getMessage(), e);
        }
    }
}
