package xyz.lanlevio.identity.api.ports;

import xyz.lanlevio.identity.api.exceptions.IdentityStorageException;
import xyz.lanlevio.identity.api.exceptions.KeyNotFoundException;
import xyz.lanlevio.identity.domain.PrivateKey;

/**
 * Port for storing private keys by identity ID.
 */
public interface IdentityStorage {

    /**
     * Stores the private key of an identity, replacing any earlier one.
     *
     * @param identityId identity ID
     * @param privateKey key to store
     * @throws IdentityStorageException if storing fails
     */
    void save(String identityId, PrivateKey privateKey) throws IdentityStorageException;

    /**
     * Loads the private key of an identity.
     *
     * @param identityId identity ID
     * @return the stored key
     * @throws KeyNotFoundException if no key is stored for the identity
     * @throws IdentityStorageException if loading fails
     */
    PrivateKey load(String identityId) throws KeyNotFoundException, IdentityStorageException;

    /**
     * Deletes the private key of an identity, if any.
     *
     * @param identityId identity ID
     * @throws IdentityStorageException if deleting fails
     */
    void delete(String identityId) throws IdentityStorageException;

    /**
     * Tells whether a key is stored for an identity.
     *
     * @param identityId identity ID
     * @return true if a key is stored
     */
    boolean exists(String identityId);
}
