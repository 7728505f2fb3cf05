/*
 * Tests PasswordBasedEncryption with a fixed secret. Decrypting with the same password must give
 * back the exact bytes, and decrypting with a different password must throw
 * IdentityStorageException.
 */
package xyz.lanlevio.identity.storage.file.encryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import xyz.lanlevio.identity.api.exceptions.IdentityStorageException;

/** Checks that password-based encryption round-trips and rejects a wrong password. */
class PasswordBasedEncryptionTest {

    private final PasswordBasedEncryption encryption = new PasswordBasedEncryption();
    /**
     * This string is 32 ASCII characters, so its UTF-8 form is exactly 32 bytes, the size of a
     * private key.
     */
    private final byte[] secret = "a 32-byte private key, in bytes!".getBytes(StandardCharsets.UTF_8);

    @Test
    void decryptsWithTheSamePassword() throws Exception {
        char[] password = "correct horse".toCharArray();
        byte[] encrypted = encryption.encrypt(secret, password);
        assertArrayEquals(secret, encryption.decrypt(encrypted, password));
    }

    @Test
    void wrongPasswordThrows() throws Exception {
        byte[] encrypted = encryption.encrypt(secret, "right".toCharArray());
        // Only the password differs from the encryption call.
        assertThrows(IdentityStorageException.class, () -> encryption.decrypt(encrypted, "wrong".toCharArray()));
    }
}
