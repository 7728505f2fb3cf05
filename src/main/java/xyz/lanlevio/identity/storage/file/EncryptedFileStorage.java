package xyz.lanlevio.identity.storage.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

import xyz.lanlevio.identity.api.exceptions.IdentityStorageException;
import xyz.lanlevio.identity.api.exceptions.KeyNotFoundException;
import xyz.lanlevio.identity.api.ports.IdentityStorage;
import xyz.lanlevio.identity.domain.PrivateKey;
import xyz.lanlevio.identity.storage.file.encryption.PasswordBasedEncryption;

/**
 * Stores private keys in encrypted files on the filesystem.
 * Each identity's private key is stored in a separate file, encrypted with
 * a password-based encryption scheme.
 * <p>
 * Files are stored with secure permissions (0600 on Unix) to prevent unauthorized access.
 */
public class EncryptedFileStorage implements IdentityStorage {

    /**
     * Resolved once at class load from the user.home property, so changing that property later
     * does not move the default directory.
     */
    private static final String DEFAULT_BASE_DIR = System.getProperty("user.home") +
            "/.cashu/identities/keys";
    private static final String FILE_EXTENSION = ".enc";
    /**
     * Owner read and write only, applied after each save when the file system supports POSIX
     * views.
     */
    private static final Set<PosixFilePermission> SECURE_FILE_PERMISSIONS =
            PosixFilePermissions.fromString("rw-------");
    private static final Set<PosixFilePermission> SECURE_DIR_PERMISSIONS =
            PosixFilePermissions.fromString("rwx------");

    private final Path storageDirectory;
    private final PasswordBasedEncryption encryption;
    /**
     * Kept by reference for the life of the store and passed to every encrypt and decrypt call, so
     * later changes to the caller's array affect later operations.
     */
    private final char[] password;

    /**
     * Creates a new EncryptedFileStorage with default directory and the given password.
     *
     * @param password Password for encrypting private keys
     * @throws IdentityStorageException If the storage directory cannot be created
     */
    public EncryptedFileStorage(char[] password) throws IdentityStorageException {
        this(Paths.get(DEFAULT_BASE_DIR), password);
    }

    /**
     * Creates a new EncryptedFileStorage with the specified directory and password.
     *
     * @param storageDirectory Directory for storing encrypted key files
     * @param password Password for encrypting private keys
     * @throws IdentityStorageException If the storage directory cannot be created
     */
    public EncryptedFileStorage(Path storageDirectory, char[] password) throws IdentityStorageException {
        this.storageDirectory = storageDirectory;
        this.password = password;
        this.encryption = new PasswordBasedEncryption();
        // Runs last so the directory is created only after every field is set, and a failure here
        // makes the constructor throw.
        ensureDirectoryExists();
    }

    @Override
    public void save(String identityId, PrivateKey privateKey) throws IdentityStorageException {
        validateIdentityId(identityId);

        try {
            byte[] keyBytes = privateKey.getRawBytes();
            byte[] encryptedData = encryption.encrypt(keyBytes, password);

            Path keyFile = getKeyFilePath(identityId);
            // CREATE with TRUNCATE_EXISTING makes a second save for the same identity replace the
            // old file completely instead of leaving stale trailing bytes.
            Files.write(keyFile, encryptedData,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);

            // Permissions are tightened only after the bytes are written, so the file exists for a
            // short time with the process's default mode.
            setSecureFilePermissions(keyFile);

        } catch (IOException e) {
            throw new IdentityStorageException("Failed to save key for identity: " + identityId, e);
        }
    }

    @Override
    public PrivateKey load(String identityId) throws KeyNotFoundException, IdentityStorageException {
        validateIdentityId(identityId);

        Path keyFile = getKeyFilePath(identityId);
        // Checked before reading so a missing file gives KeyNotFoundException rather than the
        // IdentityStorageException used for other read failures.
        if (!Files.exists(keyFile)) {
            throw new KeyNotFoundException("Key not found for identity: " + identityId);
        }

        try {
            byte[] encryptedData = Files.readAllBytes(keyFile);
            byte[] keyBytes = encryption.decrypt(encryptedData, password);
            return new PrivateKey(keyBytes);

        } catch (IOException e) {
            throw new IdentityStorageException("Failed to load key for identity: " + identityId, e);
        }
    }

    @Override
    public void delete(String identityId) throws IdentityStorageException {
        validateIdentityId(identityId);

        Path keyFile = getKeyFilePath(identityId);
        try {
            // Deleting an identity with no key file does nothing, so delete can be called more
            // than once.
            if (Files.exists(keyFile)) {
                Files.delete(keyFile);
            }
        } catch (IOException e) {
            throw new IdentityStorageException("Failed to delete key for identity: " + identityId, e);
        }
    }

    @Override
    public boolean exists(String identityId) {
        // An invalid id throws IllegalArgumentException here instead of returning false.
        validateIdentityId(identityId);
        Path keyFile = getKeyFilePath(identityId);
        return Files.exists(keyFile);
    }

    /**
     * Gets the path to the encrypted key file for the given identity.
     *
     * @param identityId Identity ID
     * @return Path to the encrypted key file
     */
    private Path getKeyFilePath(String identityId) {
        // The id is used as given, so an id such as "alice" maps to "alice.enc" inside the storage
        // directory.
        return storageDirectory.resolve(identityId + FILE_EXTENSION);
    }

    /**
     * Ensures the storage directory exists and has secure permissions.
     */
    private void ensureDirectoryExists() throws IdentityStorageException {
        try {
            // Permissions are set only when this call creates the directory; an existing directory
            // keeps whatever mode it already has.
            if (!Files.exists(storageDirectory)) {
                Files.createDirectories(storageDirectory);
                // Try to set secure permissions on Unix systems
                try {
                    setSecureDirectoryPermissions(storageDirectory);
                } catch (UnsupportedOperationException e) {
                    // Not on Unix system, skip
                }
            }
        } catch (IOException e) {
            throw new IdentityStorageException("Failed to create storage directory: " + storageDirectory, e);
        }
    }

    /**
     * Sets secure permissions (0700) on the directory (Unix only).
     */
    private void setSecureDirectoryPermissions(Path dir) throws UnsupportedOperationException {
        try {
            // On file systems without a POSIX view, this step is skipped quietly and the file or
            // directory keeps its default permissions.
            if (dir.getFileSystem().supportedFileAttributeViews().contains("posix")) {
                Files.setPosixFilePermissions(dir, SECURE_DIR_PERMISSIONS);
            }
        } catch (IOException e) {
            // Ignore - we'll continue without secure permissions
        }
    }

    /**
     * Sets secure permissions (0600) on a file (Unix only).
     */
    private void setSecureFilePermissions(Path file) throws UnsupportedOperationException {
        try {
            if (file.getFileSystem().supportedFileAttributeViews().contains("posix")) {
                Files.setPosixFilePermissions(file, SECURE_FILE_PERMISSIONS);
            }
        } catch (IOException e) {
            // Ignore - we'll continue without secure permissions
        }
    }

    /**
     * Validates that identity ID is not null or empty.
     *
     * @param identityId Identity ID to validate
     * @throws IllegalArgumentException If identity ID is invalid
     */
    private void validateIdentityId(String identityId) {
        // An id of only whitespace is rejected as well, but the id is not trimmed before it is
        // used in the file name.
        if (identityId == null || identityId.trim().isEmpty()) {
            throw new IllegalArgumentException("Identity ID cannot be null or empty");
        }
    }

    /**
     * Gets the storage directory path.
     *
     * @return Storage directory path
     */
    public Path getStorageDirectory() {
        return storageDirectory;
    }
}
