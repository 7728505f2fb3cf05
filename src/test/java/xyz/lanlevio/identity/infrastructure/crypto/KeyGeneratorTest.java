package xyz.lanlevio.identity.infrastructure.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import nostr.base.PrivateKey;

import org.junit.jupiter.api.Test;

/** Checks that public keys are derived from private keys as BIP-340 defines. */
class KeyGeneratorTest {

    /**
     * A fresh random pair must agree with derivation, so generation and derivation cannot drift
     * apart.
     */
    @Test
    void derivedPublicKeyMatchesGeneratedKeyAndBip340Vector() {
        KeyGenerator.KeyPair pair = KeyGenerator.generateKeyPair();
        assertEquals(pair.publicKey().toHexString(), KeyGenerator.derivePublicKey(pair.privateKey()).toHexString());

        // BIP-340 test vector 0: secret key 3
        PrivateKey three = new PrivateKey("0".repeat(63) + "3");
        // Compared in lowercase so the check holds whatever case toHexString uses.
        assertEquals("f9308a019258c31049344f85f89d5229b531c845836f99b08601f113bce036f9",
            KeyGenerator.derivePublicKey(three).toHexString().toLowerCase());
    }
}
