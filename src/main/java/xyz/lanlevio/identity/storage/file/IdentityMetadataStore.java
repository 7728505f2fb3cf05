package xyz.lanlevio.identity.storage.file;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import xyz.lanlevio.identity.api.exceptions.IdentityStorageException;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.domain.BunkerIdentity;

/**
 * Stores metadata about cryptographic identities.
 * All metadata is stored in a single JSON file.
 * <p>
 * Thread-safe: Operations are synchronized to prevent concurrent modification issues.
 */
public class IdentityMetadataStore implements BunkerIdentityRepository {

    /**
     * A separate directory from the key files, which sit one level below it under "keys".
     */
    private static final String DEFAULT_BASE_DIR = System.getProperty("user.home") +
            "/.cashu/identities";
    private static final String METADATA_FILENAME = "identities.json";

    private final Path metadataFile;
    private final ObjectMapper objectMapper;
    /**
     * A private lock object, so outside code cannot synchronize on it and block the store.
     */
    private final Object lock = new Object();

    /**
     * Creates a new IdentityMetadataStore using the default directory.
     *
     * @throws IdentityStorageException If the metadata directory cannot be created
     */
    public IdentityMetadataStore() throws IdentityStorageException {
        this(Paths.get(DEFAULT_BASE_DIR));
    }

    /**
     * Creates a new IdentityMetadataStore with the specified directory.
     *
     * @param baseDirectory Directory for storing the metadata file
     * @throws IdentityStorageException If the metadata directory cannot be created
     */
    public IdentityMetadataStore(Path baseDirectory) throws IdentityStorageException {
        this.metadataFile = baseDirectory.resolve(METADATA_FILENAME);
        this.objectMapper = createObjectMapper();
        ensureDirectoryExists(baseDirectory);
    }

    /**
     * Saves metadata for an identity.
     *
     * @param metadata Identity metadata to save
     * @throws IdentityStorageException If saving fails
     */
    public void save(IdentityMetadata metadata) throws IdentityStorageException {
        synchronized (lock) {
            // Every change reads the whole file, edits the map and writes everything back; if an
            // id is already present, its record is replaced.
            Map<String, IdentityMetadata> allMetadata = loadAllAsMap();
            allMetadata.put(metadata.getIdentityId(), metadata);
            writeMetadata(allMetadata.values());
        }
    }

    /**
     * Loads metadata for a specific identity.
     *
     * @param identityId Identity ID
     * @return Identity metadata, or null if not found
     * @throws IdentityStorageException If loading fails
     */
    public IdentityMetadata load(String identityId) throws IdentityStorageException {
        synchronized (lock) {
            Map<String, IdentityMetadata> allMetadata = loadAllAsMap();
            return allMetadata.get(identityId);
        }
    }

    /**
     * Lists all identity metadata.
     *
     * @return List of all identity metadata (empty if none exist)
     * @throws IdentityStorageException If loading fails
     */
    public List<IdentityMetadata> listAll() throws IdentityStorageException {
        synchronized (lock) {
            Map<String, IdentityMetadata> allMetadata = loadAllAsMap();
            // Oldest first by createdAt; a null createdAt makes this comparator throw.
            return allMetadata.values().stream()
                    .sorted(Comparator.comparing(IdentityMetadata::getCreatedAt))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Deletes metadata for an identity.
     *
     * @param identityId Identity ID to delete
     * @throws IdentityStorageException If deletion fails
     */
    public void delete(String identityId) throws IdentityStorageException {
        synchronized (lock) {
            Map<String, IdentityMetadata> allMetadata = loadAllAsMap();
            allMetadata.remove(identityId);
            writeMetadata(allMetadata.values());
        }
    }

    /**
     * Checks if metadata exists for an identity.
     *
     * @param identityId Identity ID
     * @return true if metadata exists, false otherwise
     * @throws IdentityStorageException If loading fails
     */
    public boolean exists(String identityId) throws IdentityStorageException {
        // Uses the locked load, so this method needs no lock of its own.
        return load(identityId) != null;
    }

    /**
     * Marks an identity as the default.
     * Only one identity can be default at a time.
     *
     * @param identityId Identity ID to mark as default
     * @throws IdentityStorageException If operation fails
     */
    public void setDefault(String identityId) throws IdentityStorageException {
        synchronized (lock) {
            Map<String, IdentityMetadata> allMetadata = loadAllAsMap();

            // Check if target identity exists
            if (!allMetadata.containsKey(identityId)) {
                // Checked before anything is changed, so an unknown id leaves the existing default
                // untouched.
                throw new IdentityStorageException("Identity not found: " + identityId);
            }

            // Clear default flag from all identities and update
            Map<String, IdentityMetadata> updated = new HashMap<>();
            for (Map.Entry<String, IdentityMetadata> entry : allMetadata.entrySet()) {
                IdentityMetadata metadata = entry.getValue();
                // Every record is rewritten, so afterward exactly the target has the default flag
                // set, even if the file had more than one default before.
                boolean isDefault = metadata.getIdentityId().equals(identityId);
                updated.put(entry.getKey(), metadata.withDefault(isDefault));
            }

            writeMetadata(updated.values());
        }
    }

    /**
     * Gets the default identity.
     *
     * @return Default identity metadata, or null if none set
     * @throws IdentityStorageException If loading fails
     */
    public IdentityMetadata getDefault() throws IdentityStorageException {
        synchronized (lock) {
            // findFirst on a HashMap has no fixed order, so if more than one record is default,
            // which one is returned is not defined.
            return loadAllAsMap().values().stream()
                    .filter(IdentityMetadata::isDefault)
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * Counts identities.
     *
     * @return Number of identities
     * @throws IdentityStorageException If loading fails
     */
    public int count() throws IdentityStorageException {
        // Goes through listAll, so the count also needs every createdAt to be non-null.
        return listAll().size();
    }

    /**
     * Tells whether an identity has this name, ignoring case as the commands do.
     *
     * @param keyName the name
     * @return future with true if the name is taken
     */
    @Override
    public CompletableFuture<Boolean> existsByKeyName(String keyName) {
        try {
            String searchName = keyName.trim();
            return CompletableFuture.completedFuture(listAll().stream()
                    .anyMatch(metadata -> metadata.getName().equalsIgnoreCase(searchName)));
        } catch (IdentityStorageException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Stores a bunker identity as a local identity whose ID is its hex public key.
     *
     * @param identity the bunker identity
     * @return future that completes when stored
     */
    @Override
    public CompletableFuture<Void> save(BunkerIdentity identity) {
        try {
            save(new IdentityMetadata(identity.getId(), identity.getKeyName(),
                    identity.getPublicKey().toNpub(), Instant.now(), false));
            return CompletableFuture.completedFuture(null);
        } catch (IdentityStorageException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Loads all metadata as a map.
     *
     * @return Map of identity ID to metadata
     * @throws IdentityStorageException If loading fails
     */
    private Map<String, IdentityMetadata> loadAllAsMap() throws IdentityStorageException {
        // A missing file means no identities yet, not an error.
        if (!Files.exists(metadataFile)) {
            return new HashMap<>();
        }

        try {
            List<IdentityMetadata> metadataList = objectMapper.readValue(
                    metadataFile.toFile(),
                    objectMapper.getTypeFactory().constructCollectionType(List.class, IdentityMetadata.class)
            );

            // toMap throws IllegalStateException if the file has the same identityId twice.
            return metadataList.stream()
                    .collect(Collectors.toMap(IdentityMetadata::getIdentityId, m -> m));

        } catch (IOException e) {
            throw new IdentityStorageException("Failed to load metadata from: " + metadataFile, e);
        }
    }

    /**
     * Writes metadata collection to the metadata file.
     *
     * @param metadata Collection of metadata to write
     * @throws IdentityStorageException If writing fails
     */
    private void writeMetadata(Collection<IdentityMetadata> metadata) throws IdentityStorageException {
        try {
            // Write to temp file first for atomic update
            Path tempFile = metadataFile.getParent().resolve(METADATA_FILENAME + ".tmp");

            objectMapper.writeValue(tempFile.toFile(), metadata);

            // Atomic rename
            Files.move(tempFile, metadataFile,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);

        } catch (IOException e) {
            throw new IdentityStorageException("Failed to write metadata to: " + metadataFile, e);
        }
    }

    /**
     * Ensures the metadata directory exists.
     */
    private void ensureDirectoryExists(Path directory) throws IdentityStorageException {
        try {
            if (!Files.exists(directory)) {
                Files.createDirectories(directory);
            }
        } catch (IOException e) {
            throw new IdentityStorageException("Failed to create directory: " + directory, e);
        }
    }

    /**
     * Creates and configures an ObjectMapper for JSON serialization.
     */
    private ObjectMapper createObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        // Instants are written as ISO-8601 strings instead of numbers, and JavaTimeModule reads
        // them back.
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        return mapper;
    }

    /**
     * Gets the metadata file path.
     *
     * @return Metadata file path
     */
    public Path getMetadataFile() {
        return metadataFile;
    }
}
