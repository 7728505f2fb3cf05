package xyz.lanlevio.identity.storage.file.encryption;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Derives cryptographic keys from passwords using PBKDF2.
 *
 * <p>Uses PBKDF2WithHmacSHA256 with a high iteration count.</p>
 */
public class KeyDerivation {

    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    /**
     * Changing this alters every derived key, so passwords checked against keys stored under the
     * old count will no longer match.
     */
    private static final int ITERATION_COUNT = 100000;
    private static final int DEFAULT_SALT_LENGTH = 16;
    private static final int DEFAULT_KEY_LENGTH = 256; // bits for AES-256

    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * Generates a random salt.
     *
     * @return 16-byte random salt
     */
    public byte[] generateSalt() {
        return generateSalt(DEFAULT_SALT_LENGTH);
    }

    /**
     * Generates a random salt of specified length.
     *
     * @param length salt length in bytes
     * @return random salt
     */
    public byte[] generateSalt(int length) {
        byte[] salt = new byte[length];
        secureRandom.nextBytes(salt);
        return salt;
    }

    /**
     * Derives a 256-bit AES key from a password and salt.
     *
     * @param password the password
     * @param salt the salt (use generateSalt() for new passwords)
     * @return 32-byte (256-bit) derived key
     */
    public byte[] deriveKey(char[] password, byte[] salt) {
        return deriveKey(password, salt, DEFAULT_KEY_LENGTH);
    }

    /**
     * Derives a key from a password and salt with specified key length.
     *
     * @param password the password
     * @param salt the salt
     * @param keyLengthBits key length in bits (128, 192, or 256 for AES)
     * @return derived key
     */
    public byte[] deriveKey(char[] password, byte[] salt, int keyLengthBits) {
        try {
            // The password array is zeroed once the key is derived, so callers must not reuse it.
            // A second call with the same array derives from zeros.
            KeySpec spec = new PBEKeySpec(password, salt, ITERATION_COUNT, keyLengthBits);
            SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);
            byte[] derivedKey = factory.generateSecret(spec).getEncoded();

            // Clear password from memory
            clearPassword(password);

            return derivedKey;
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new IllegalStateException("Key derivation failed", e);
        }
    }

    /**
     * Derives a key and returns both the key and the generated salt.
     *
     * @param password the password
     * @return object containing both the derived key and salt
     */
    public KeyWithSalt deriveKeyWithSalt(char[] password) {
        byte[] salt = generateSalt();
        // The salt must be stored with the key, since deriving again with a new salt gives a
        // different key.
        byte[] key = deriveKey(password, salt);
        return new KeyWithSalt(key, salt);
    }

    /**
     * Verifies a password against a known derived key.
     *
     * @param password the password to verify
     * @param salt the salt used for derivation
     * @param expectedKey the expected derived key
     * @return true if password matches
     */
    public boolean verifyPassword(char[] password, byte[] salt, byte[] expectedKey) {
        // The length is taken from the stored key so the derived key can match it; a 32-byte key
        // gives 32 * 8 = 256 bits.
        byte[] derivedKey = deriveKey(password, salt, expectedKey.length * 8);
        boolean matches = Arrays.equals(derivedKey, expectedKey);

        // Clear derived key
        Arrays.fill(derivedKey, (byte) 0);

        return matches;
    }

    /**
     * Gets the iteration count used for key derivation.
     *
     * @return iteration count
     */
    public static int getIterationCount() {
        return ITERATION_COUNT;
    }

    private void clearPassword(char[] password) {
        // The null check lets a null password pass through without failing here.
        if (password != null) {
            Arrays.fill(password, '\0');
        }
    }

    /**
     * Container for a derived key and its salt.
     */
    public static class KeyWithSalt {
        /**
         * The arrays are held and returned by reference, so clear() also zeroes any array a caller
         * got from getKey().
         */
        private final byte[] key;
        private final byte[] salt;

        public KeyWithSalt(byte[] key, byte[] salt) {
            this.key = key;
            this.salt = salt;
        }

        public byte[] getKey() {
            return key;
        }

        public byte[] getSalt() {
            return salt;
        }

        /**
         * Clears the key from memory.
         */
        public void clear() {
            Arrays.fill(key, (byte) 0);
        }
    }
}
