package xyz.lanlevio.identity.storage.file;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Objects;

/**
 * Metadata about a cryptographic identity.
 * This information is stored separately from private keys and is not encrypted.
 */
public class IdentityMetadata {

    /**
     * All fields are final; the with methods return changed copies and never mutate this instance.
     */
    private final String identityId;
    private final String name;
    private final String publicKey;
    private final Instant createdAt;
    /**
     * Stored in JSON under the name "default", not "isDefault", so files and constructor stay in
     * agreement.
     */
    private final boolean isDefault;

    /**
     * Creates a new IdentityMetadata instance.
     *
     * @param identityId Unique identifier for this identity
     * @param name User-friendly name for this identity
     * @param publicKey Public key
     * @param createdAt Timestamp when this identity was created
     * @param isDefault Whether this is the default identity
     */
    @JsonCreator
    public IdentityMetadata(
            @JsonProperty("identityId") String identityId,
            @JsonProperty("name") String name,
            @JsonProperty("publicKey") String publicKey,
            @JsonProperty("createdAt") Instant createdAt,
            @JsonProperty("default") boolean isDefault) {
        this.identityId = identityId;
        this.name = name;
        this.publicKey = publicKey;
        this.createdAt = createdAt;
        this.isDefault = isDefault;
    }

    // Getters

    public String getIdentityId() {
        return identityId;
    }

    public String getName() {
        return name;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    /**
     * Serialized as the "default" property, matching the constructor parameter.
     */
    @JsonProperty("default")
    public boolean isDefault() {
        return isDefault;
    }

    // Builder-style methods for updates

    public IdentityMetadata withDefault(boolean isDefault) {
        // Only the flag changes; identityId, name, publicKey and createdAt are carried over.
        return new IdentityMetadata(identityId, name, publicKey, createdAt, isDefault);
    }

    public IdentityMetadata withName(String name) {
        return new IdentityMetadata(identityId, name, publicKey, createdAt, isDefault);
    }

    // Standard methods

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IdentityMetadata that = (IdentityMetadata) o;
        // Every field takes part, so two copies that differ only in the default flag are not
        // equal.
        return isDefault == that.isDefault &&
                Objects.equals(identityId, that.identityId) &&
                Objects.equals(name, that.name) &&
                Objects.equals(publicKey, that.publicKey) &&
                Objects.equals(createdAt, that.createdAt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(identityId, name, publicKey, createdAt, isDefault);
    }

    @Override
    public String toString() {
        return "IdentityMetadata{" +
                "identityId='" + identityId + '\'' +
                ", name='" + name + '\'' +
                ", publicKey='" + publicKey + '\'' +
                ", createdAt=" + createdAt +
                ", isDefault=" + isDefault +
                '}';
    }
}
