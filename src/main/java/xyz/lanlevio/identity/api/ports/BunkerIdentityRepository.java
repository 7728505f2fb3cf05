package xyz.lanlevio.identity.api.ports;

import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.domain.BunkerIdentity;

/**
 * Port for the local records of identities held by a bunker.
 */
public interface BunkerIdentityRepository {

    /**
     * Tells whether a local identity already has this name.
     *
     * @param keyName the name, compared case-insensitively
     * @return future with true if the name is taken
     */
    CompletableFuture<Boolean> existsByKeyName(String keyName);

    /**
     * Stores the local record of a bunker identity.
     *
     * @param identity the identity
     * @return future that completes when stored
     */
    CompletableFuture<Void> save(BunkerIdentity identity);
}
