package xyz.lanlevio.identity.application.usecases.bunker;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.domain.BunkerIdentity;

/**
 * Use case for importing an existing identity's private key to a remote Nsec Bunker.
 *
 * <p>This use case handles the import of an existing private key (nsec) to a bunker
 * for secure storage.
 *
 * <h2>Key Import Flow</h2>
 * <ol>
 *   <li>Validate private key format (nsec or hex)</li>
 *   <li>Check if identity already exists (by key name)</li>
 *   <li>Send key to bunker via {@link BunkerConnectionPort#importKey}</li>
 *   <li>Receive bunker identity information (pubkey)</li>
 *   <li>Persist identity record locally</li>
 * </ol>
 *
 * <p>If persisting the local record fails, the key is deleted from the bunker again.
 *
 * <h2>Example Usage</h2>
 * <pre>{@code
 * ImportIdentityToBunkerUseCase usecase = new ImportIdentityToBunkerUseCase(
 *     connectionPort,
 *     identityRepository
 * );
 *
 * usecase.execute("imported-key", "nsec1...")
 *     .thenAccept(result -> {
 *         System.out.println("Key imported: " + result.getPublicKey());
 *     });
 * }</pre>
 *
 * @see BunkerConnectionPort#importKey(String, String, String)
 */
public class ImportIdentityToBunkerUseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImportIdentityToBunkerUseCase.class);

    /**
     * Accepts only lowercase bech32 with the nsec1 prefix and exactly 58 data characters from the
     * bech32 alphabet. The checksum is not verified, so a string with a typo can still pass.
     */
    private static final Pattern NSEC_PATTERN = Pattern.compile("^nsec1[qpzry9x8gf2tvdw0s3jn54khce6mua7l]{58}$");
    /**
     * Exactly 64 hex characters of either case; a 0x prefix or any whitespace is rejected.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("^[0-9a-fA-F]{64}$");

    private final BunkerConnectionPort connectionPort;
    private final BunkerIdentityRepository identityRepository;

    /**
     * Creates a new ImportIdentityToBunkerUseCase.
     *
     * @param connectionPort port for bunker communication
     * @param identityRepository repository for persisting local identity records
     * @throws NullPointerException if any parameter is null
     */
    public ImportIdentityToBunkerUseCase(
            BunkerConnectionPort connectionPort,
            BunkerIdentityRepository identityRepository) {

        this.connectionPort = Objects.requireNonNull(connectionPort, "Connection port cannot be null");
        this.identityRepository = Objects.requireNonNull(identityRepository, "Identity repository cannot be null");
    }

    /**
     * Imports an existing private key to the bunker.
     *
     * <p>After successful import, the caller should forget the private key as it
     * is now stored in the bunker.
     *
     * @param keyName unique name for the identity (must not already exist)
     * @param nsec private key in nsec (bech32) or hex format
     * @return future containing the imported BunkerIdentity
     * @throws NullPointerException if any parameter is null
     * @throws IdentityException   if:
     *                             <ul>
     *                               <li>key name already exists</li>
     *                               <li>key format is invalid</li>
     *                               <li>import operation fails</li>
     *                               <li>local persistence fails</li>
     *                             </ul>
     */
    public CompletableFuture<BunkerIdentity> execute(String keyName, String nsec) {
        // A null passphrase is passed on unchanged, and only whether it is present gets logged.
        return execute(keyName, nsec, null);
    }

    /**
     * Imports an existing private key to the bunker with an optional passphrase.
     *
     * <p>After successful import, the caller should forget the private key as it
     * is now stored in the bunker.
     *
     * @param keyName unique name for the identity (must not already exist)
     * @param nsec private key in nsec (bech32) or hex format
     * @param passphrase optional passphrase (may be null)
     * @return future containing the imported BunkerIdentity
     * @throws NullPointerException if keyName or nsec is null
     * @throws IdentityException   if:
     *                             <ul>
     *                               <li>key name already exists</li>
     *                               <li>key format is invalid</li>
     *                               <li>import operation fails</li>
     *                               <li>local persistence fails</li>
     *                             </ul>
     */
    public CompletableFuture<BunkerIdentity> execute(String keyName, String nsec, String passphrase) {
        Objects.requireNonNull(keyName, "Key name cannot be null");
        Objects.requireNonNull(nsec, "Private key (nsec) cannot be null");

        // Only the presence of the passphrase is logged, never its value, and the key itself is
        // never logged.
        LOGGER.info("import_identity_to_bunker_started key_name={} has_passphrase={}",
                keyName, passphrase != null);

        // Validate key format
        if (!isValidKeyFormat(nsec)) {
            // The format check runs before any repository or bunker call, so a malformed key never
            // leaves this process. The failure comes back as a failed future, not as a thrown
            // exception.
            LOGGER.warn("import_identity_rejected key_name={} reason=invalid_key_format", keyName);
            return CompletableFuture.failedFuture(
                new IdentityException(
                    "Invalid private key format. " +
                    "Expected nsec1... (bech32) or 64-character hex string. " +
                    "Suggestion: Verify the key format and try again."
                )
            );
        }

        // Check if identity already exists
        return identityRepository.existsByKeyName(keyName)
            .thenCompose(exists -> {
                // The name is checked before the key is sent, so a duplicate name never reaches
                // the bunker. Another caller could still take the same name between this check and
                // save.
                if (exists) {
                    LOGGER.warn("import_identity_rejected key_name={} reason=already_exists", keyName);
                    return CompletableFuture.failedFuture(
                        new IdentityException(
                            "An identity with key name '" + keyName + "' already exists. " +
                            "Suggestion: Use a different key name or delete the existing identity first."
                        )
                    );
                }

                // Import key to bunker
                return importKeyToBunker(keyName, nsec, passphrase);
            })
            .thenCompose(identity -> {
                // Persist identity locally
                return persistIdentity(identity);
            })
            .whenComplete((identity, ex) -> {
                // Failures are wrapped in CompletionException here, so the logged message can be
                // the wrapper's message and not the original one.
                if (ex != null) {
                    LOGGER.error("import_identity_to_bunker_failed key_name={} error={}",
                            keyName, ex.getMessage());
                } else {
                    // Only the first 16 hex characters of the public key are logged. This relies
                    // on toHex returning at least 16 characters, or substring throws.
                    LOGGER.info("import_identity_to_bunker_complete key_name={} id={} pubkey={}",
                            identity.getKeyName(), identity.getId(),
                            identity.getPublicKey().toHex().substring(0, 16));
                }
            });
    }

    /**
     * Validates the private key format (nsec or hex).
     *
     * @param key the private key string
     * @return true if valid format
     */
    private boolean isValidKeyFormat(String key) {
        return NSEC_PATTERN.matcher(key).matches() || HEX_PATTERN.matcher(key).matches();
    }

    /**
     * Imports the private key to the bunker.
     */
    private CompletableFuture<BunkerIdentity> importKeyToBunker(
            String keyName,
            String nsec,
            String passphrase) {
        LOGGER.debug("bunker_import_key key_name={}", keyName);

        return connectionPort.importKey(keyName, nsec, passphrase)
            .exceptionally(ex -> {
                // Throwing inside exceptionally fails the returned future with this
                // IdentityException, which carries the cause. The upstream ex can already be a
                // CompletionException wrapper.
                throw new IdentityException(
                    "Failed to import key '" + keyName + "' to bunker: " + ex.getMessage() + ". " +
                    "Suggestion: Check bunker connectivity and verify the key format."
                , ex);
            });
    }

    /**
     * Persists the bunker identity to local storage.
     */
    private CompletableFuture<BunkerIdentity> persistIdentity(BunkerIdentity identity) {
        LOGGER.debug("persist_identity id={} key_name={}", identity.getId(), identity.getKeyName());

        return identityRepository.save(identity)
            .thenApply(v -> identity)
            .exceptionally(ex -> {
                // Once save fails, the bunker holds a key with no local record, so it is deleted
                // again to keep the two stores in step.
                LOGGER.warn("persist_identity_failed id={} error={} action=rollback",
                        identity.getId(), ex.getMessage());

                // Try to delete the imported key from bunker as rollback
                connectionPort.deleteKey(identity.getKeyName())
                    .exceptionally(deleteEx -> {
                        // The deletion is started but not awaited, so the caller's failure can
                        // arrive before the rollback finishes. A failed rollback is only logged.
                        LOGGER.error("rollback_delete_key_failed key_name={} error={}",
                                identity.getKeyName(), deleteEx.getMessage());
                        return false;
                    });

                // The persistence failure is still reported even if the rollback succeeds.
                throw new IdentityException(
                    "Failed to persist identity locally: " + ex.getMessage() + ". " +
                    "Suggestion: Check local storage and retry."
                , ex);
            });
    }

    /**
     * Result wrapper for identity import operation.
     *
     * @param success whether the operation succeeded
     * @param identity the imported identity (null on failure)
     * @param errorMessage error message (null on success)
     */
    public record ImportIdentityResult(
            boolean success,
            BunkerIdentity identity,
            String errorMessage) {

        /**
         * Creates a success result.
         *
         * @param identity the imported identity
         * @return success result
         */
        public static ImportIdentityResult success(BunkerIdentity identity) {
            // A success result must carry an identity, and it always has a null error message.
            Objects.requireNonNull(identity, "Identity cannot be null for success result");
            return new ImportIdentityResult(true, identity, null);
        }

        /**
         * Creates a failure result.
         *
         * @param errorMessage the error message
         * @return failure result
         */
        public static ImportIdentityResult failure(String errorMessage) {
            // A failure result always has a null identity and a non-null message.
            Objects.requireNonNull(errorMessage, "Error message cannot be null for failure result");
            return new ImportIdentityResult(false, null, errorMessage);
        }
    }
}
