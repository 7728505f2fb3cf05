/*
 * Reads and publishes Nostr profile events for a public key through the bunker admin client, which
 * fetches the latest matching event and publishes events for that key. Reads parse the event
 * content as JSON and copy only the known fields, dropping any that have the wrong type. Writes
 * build an ordered map, encode it with the shared Jackson mapper and publish it through publish.
 * disableMerchant chains a read and a write. deleteMerchantProfile publishes a kind-5 deletion
 * request that points at the merchant event by its address.
 */
package xyz.lanlevio.identity.infrastructure.bunker;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.ProfilePort;
import xyz.lanlevio.identity.domain.MerchantProfile;
import xyz.lanlevio.identity.domain.PaymentMethod;
import xyz.lanlevio.identity.domain.ProfileMetadata;
import xyz.lanlevio.nsecbunker.admin.NsecBunkerAdminClient;

/**
 * Adapter implementing {@link ProfilePort} over the bunker's relay connection.
 *
 * <p>Profiles are NIP-01 kind-0 events and merchant profiles NIP-78 kind-30078 events with the
 * d tag {@link MerchantProfile#D_TAG}; both are signed by the bunker with the key it holds for
 * the public key.
 */
public class BunkerProfileAdapter implements ProfilePort {

    private static final int METADATA_KIND = 0;
    private static final int DELETION_KIND = 5;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final AdminClientAccess access;

    /**
     * Creates the adapter.
     *
     * @param clientSupplier supplies the connected admin client, or null when unavailable
     */
    public BunkerProfileAdapter(Supplier<NsecBunkerAdminClient> clientSupplier) {
        this.access = new AdminClientAccess(clientSupplier);
    }

    @Override
    public CompletableFuture<Optional<ProfileMetadata>> getProfile(String pubkey) {
        // No d tag is given for kind 0. An absent event gives an empty Optional, and content that
        // is not JSON fails the future through readContent.
        return access.call(client -> client.fetchLatestEvent(pubkey, METADATA_KIND, null))
            .thenApply(event -> event.map(e -> toProfile(readContent(e.content()))));
    }

    @Override
    public CompletableFuture<Void> updateProfile(String pubkey, ProfileMetadata profile) {
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("name", profile.name());
        content.put("about", profile.about());
        content.put("picture", profile.picture());
        content.put("nip05", profile.nip05());
        content.put("lud16", profile.lud16());
        content.put("banner", profile.banner());
        content.put("website", profile.website());
        // Absent fields are left out rather than written as JSON null. The new kind-0 event
        // replaces the old one, so any field left out here is gone from the profile.
        content.values().removeIf(value -> value == null);
        return publish(pubkey, METADATA_KIND, List.of(), content);
    }

    @Override
    public CompletableFuture<Optional<MerchantProfile>> getMerchantProfile(String pubkey) {
        return access.call(client -> client.fetchLatestEvent(pubkey, MerchantProfile.KIND, MerchantProfile.D_TAG))
            .thenApply(event -> event.map(e -> toMerchantProfile(readContent(e.content()))));
    }

    @Override
    public CompletableFuture<Void> setMerchantProfile(String pubkey, MerchantProfile merchantProfile) {
        Map<String, Object> content = new LinkedHashMap<>();
        // active and categories are always written. The three optional text fields are written
        // only when present.
        content.put("active", merchantProfile.isActive());
        content.put("categories", merchantProfile.getCategories());
        merchantProfile.getStoreDescription().ifPresent(v -> content.put("storeDescription", v));
        merchantProfile.getLocation().ifPresent(v -> content.put("location", v));
        merchantProfile.getOperatingHours().ifPresent(v -> content.put("operatingHours", v));
        // Methods are stored by code, so CREDIT_CARD is written as "credit_card", the form
        // fromCode reads back.
        content.put("paymentMethods", merchantProfile.getPaymentMethods().stream().map(PaymentMethod::getCode).toList());
        // The d tag makes this an addressable event, so it replaces the key's earlier merchant
        // event that has the same tag.
        return publish(pubkey, MerchantProfile.KIND, List.of(List.of("d", MerchantProfile.D_TAG)), content);
    }

    @Override
    public CompletableFuture<Void> disableMerchant(String pubkey) {
        // Reads the current merchant profile and republishes what withActive(false) returns. When
        // there is no profile, the future fails with IdentityException and nothing is published.
        return getMerchantProfile(pubkey).thenCompose(existing -> setMerchantProfile(pubkey, existing
            .orElseThrow(() -> new IdentityException("No merchant profile found for " + pubkey))
            .withActive(false)));
    }

    @Override
    public CompletableFuture<Void> deleteMerchantProfile(String pubkey) {
        // Address in the form kind:pubkey:d-tag, with the key in lowercase hex, so it matches the
        // address of the event written by setMerchantProfile.
        String address = MerchantProfile.KIND + ":" + pubkey.toLowerCase() + ":" + MerchantProfile.D_TAG;
        return access.call(client -> client.publishEvent(pubkey, DELETION_KIND, List.of(List.of("a", address)), ""))
            .thenApply(event -> null);
    }

    private CompletableFuture<Void> publish(String pubkey, int kind, List<List<String>> tags, Map<String, Object> content) {
        try {
            String json = MAPPER.writeValueAsString(content);
            // Encoding happens before the client is fetched. An encoding failure comes back as a
            // failed future, not as a thrown exception.
            return access.call(client -> client.publishEvent(pubkey, kind, tags, json)).thenApply(event -> null);
        } catch (JsonProcessingException e) {
            return CompletableFuture.failedFuture(new IdentityException("Failed to encode event content", e));
        }
    }

    private static JsonNode readContent(String content) {
        try {
            return MAPPER.readTree(content);
        } catch (JsonProcessingException e) {
            // Unchecked, so when this runs inside thenApply the failure ends up in the returned
            // future.
            throw new IdentityException("Malformed event content", e);
        }
    }

    private static ProfileMetadata toProfile(JsonNode content) {
        return new ProfileMetadata(text(content, "name"), text(content, "about"), text(content, "picture"),
            text(content, "nip05"), text(content, "lud16"), text(content, "banner"), text(content, "website"));
    }

    private static MerchantProfile toMerchantProfile(JsonNode content) {
        List<String> categories = new ArrayList<>();
        // path gives a missing node for an absent field, and iterating it adds nothing, so no
        // categories gives an empty list.
        content.path("categories").forEach(node -> categories.add(node.asText()));
        Set<PaymentMethod> methods = EnumSet.noneOf(PaymentMethod.class);
        // Unknown codes are skipped silently. The EnumSet removes duplicates and keeps declaration
        // order.
        content.path("paymentMethods").forEach(node -> PaymentMethod.fromCode(node.asText()).ifPresent(methods::add));
        // A missing active field counts as inactive.
        return new MerchantProfile(content.path("active").asBoolean(false), categories,
            text(content, "storeDescription"), text(content, "location"), text(content, "operatingHours"), methods);
    }

    private static String text(JsonNode content, String field) {
        JsonNode value = content.get(field);
        // Non-text values give null, so {"name": 5} yields a null name.
        return value != null && value.isTextual() ? value.asText() : null;
    }
}
