package xyz.lanlevio.identity.storage.file.encryption;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import xyz.lanlevio.identity.api.exceptions.IdentityStorageException;

/**
 * Encrypts data with AES-256-GCM under a key derived from a password by {@link KeyDerivation}.
 *
 * <p>The output is the salt, then the IV, then the ciphertext with its authentication tag, so
 * everything needed to decrypt besides the password travels with the data. A wrong password
 * fails the tag check.
 */
public class PasswordBasedEncryption {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    /**
     * The output carries only the salt, so KeyDerivation's settings must stay the same for earlier
     * output to decrypt.
     */
    private final KeyDerivation keyDerivation = new KeyDerivation();
    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * Encrypts data with a password.
     *
     * @param plaintext the data to encrypt
     * @param password the password; the caller's array is left unchanged
     * @return salt, IV and ciphertext
     * @throws IdentityStorageException if encryption fails
     */
    public byte[] encrypt(byte[] plaintext, char[] password) throws IdentityStorageException {
        // Salt and IV are fresh on every call, so the same plaintext and password never give the
        // same output, and an IV is never reused under a key.
        byte[] salt = keyDerivation.generateSalt(SALT_LENGTH);
        byte[] iv = new byte[IV_LENGTH];
        secureRandom.nextBytes(iv);
        try {
            byte[] ciphertext = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(plaintext);
            // The layout is 16 salt bytes, 12 IV bytes, then the ciphertext with a 16-byte tag at
            // its end. A 32-byte plaintext gives 16 + 12 + 32 + 16 = 76 bytes.
            return ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + ciphertext.length)
                .put(salt).put(iv).put(ciphertext).array();
        } catch (GeneralSecurityException e) {
            throw new IdentityStorageException("Encryption failed: " + e.getMessage(), e);
        }
    }

    /**
     * Decrypts data produced by {@link #encrypt(byte[], char[])}.
     *
     * @param encrypted salt, IV and ciphertext
     * @param password the password; the caller's array is left unchanged
     * @return the plaintext
     * @throws IdentityStorageException if the password is wrong or the data is damaged
     */
    public byte[] decrypt(byte[] encrypted, char[] password) throws IdentityStorageException {
        // The minimum is 16 + 12 + 16 = 44 bytes, which is the output for an empty plaintext.
        if (encrypted.length < SALT_LENGTH + IV_LENGTH + TAG_LENGTH_BITS / 8) {
            throw new IdentityStorageException("Encrypted data is too short");
        }
        byte[] salt = Arrays.copyOfRange(encrypted, 0, SALT_LENGTH);
        byte[] iv = Arrays.copyOfRange(encrypted, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
        try {
            // The ciphertext starts at offset 28 and runs to the end, tag included.
            return cipher(Cipher.DECRYPT_MODE, password, salt, iv)
                .doFinal(encrypted, SALT_LENGTH + IV_LENGTH, encrypted.length - SALT_LENGTH - IV_LENGTH);
        } catch (AEADBadTagException e) {
            throw new IdentityStorageException("Decryption failed: wrong password or corrupted data", e);
        } catch (GeneralSecurityException e) {
            throw new IdentityStorageException("Decryption failed: " + e.getMessage(), e);
        }
    }

    private Cipher cipher(int mode, char[] password, byte[] salt, byte[] iv) throws GeneralSecurityException {
        // KeyDerivation zeroes the password it is given, so it gets a copy.
        byte[] key = keyDerivation.deriveKey(password.clone(), salt);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            return cipher;
        } finally {
            // SecretKeySpec keeps its own copy of the key, so zeroing this array after init leaves
            // the cipher usable.
            Arrays.fill(key, (byte) 0);
        }
    }
}
