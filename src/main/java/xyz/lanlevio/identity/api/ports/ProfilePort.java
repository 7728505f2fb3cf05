package xyz.lanlevio.identity.api.ports;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.domain.MerchantProfile;
import xyz.lanlevio.identity.domain.PaymentMethod;
import xyz.lanlevio.identity.domain.ProfileMetadata;

/**
 * Port interface for Nostr profile operations.
 *
 * <p>This port defines the contract for managing Nostr profiles
 * and merchant metadata.
 *
 * <h2>Profile Types</h2>
 * <ul>
 *   <li><b>ProfileMetadata</b> - Standard Nostr profile</li>
 *   <li><b>MerchantProfile</b> - Marketplace merchant data</li>
 * </ul>
 *
 * @see ProfileMetadata
 * @see MerchantProfile
 */
public interface ProfilePort {

    /**
     * Get standard Nostr profile metadata for a public key.
     *
     * @param pubkey public key in hex format
     * @return future containing the profile, or empty if not found
     */
    CompletableFuture<Optional<ProfileMetadata>> getProfile(String pubkey);

    /**
     * Update standard Nostr profile metadata.
     *
     * @param pubkey public key in hex format
     * @param profile profile metadata to publish
     * @return future that completes when profile is updated
     */
    CompletableFuture<Void> updateProfile(String pubkey, ProfileMetadata profile);

    /**
     * Get merchant profile metadata for a public key.
     *
     * <p>Returns empty if the pubkey is not a registered merchant.
     *
     * @param pubkey public key in hex format
     * @return future containing the merchant profile, or empty if not a merchant
     */
    CompletableFuture<Optional<MerchantProfile>> getMerchantProfile(String pubkey);

    /**
     * Set merchant profile metadata.
     *
     * @param pubkey public key in hex format
     * @param merchantProfile merchant profile metadata to publish
     * @return future that completes when merchant profile is set
     */
    CompletableFuture<Void> setMerchantProfile(String pubkey, MerchantProfile merchantProfile);

    /**
     * Disable a merchant (mark as inactive).
     *
     * @param pubkey public key in hex format
     * @return future that completes when merchant is disabled
     */
    CompletableFuture<Void> disableMerchant(String pubkey);

    /**
     * Delete a merchant profile.
     *
     * @param pubkey public key in hex format
     * @return future that completes when merchant profile is deleted
     */
    CompletableFuture<Void> deleteMerchantProfile(String pubkey);

    /**
     * Check if an identity is registered as a merchant.
     *
     * <p>Convenience method that checks if a merchant profile exists.
     *
     * @param pubkey public key in hex format
     * @return future containing true if pubkey is a registered merchant
     */
    default CompletableFuture<Boolean> isMerchant(String pubkey) {
        // Every merchant helper below issues one fresh getMerchantProfile call, so a lookup that
        // fails makes the returned future fail rather than answer false or empty.
        return getMerchantProfile(pubkey).thenApply(Optional::isPresent);
    }

    /**
     * Check if a merchant is currently active.
     *
     * @param pubkey public key in hex format
     * @return future containing true if merchant exists and is active
     */
    default CompletableFuture<Boolean> isMerchantActive(String pubkey) {
        // A profile that exists but is inactive yields false, the same as no profile at all, so
        // callers cannot tell the two apart from this result.
        return getMerchantProfile(pubkey)
            .thenApply(opt -> opt.map(MerchantProfile::isActive).orElse(false));
    }

    /**
     * Get merchant's product categories.
     *
     * @param pubkey public key in hex format
     * @return future containing list of categories, or empty list if not a merchant
     */
    default CompletableFuture<List<String>> getMerchantCategories(String pubkey) {
        // A non-merchant gets an immutable empty list; callers that want to add categories must
        // copy it first.
        return getMerchantProfile(pubkey)
            .thenApply(opt -> opt.map(MerchantProfile::getCategories).orElse(List.of()));
    }

    /**
     * Get merchant's accepted payment methods.
     *
     * @param pubkey public key in hex format
     * @return future containing set of payment methods, or empty set if not a merchant
     */
    default CompletableFuture<Set<PaymentMethod>> getMerchantPaymentMethods(String pubkey) {
        // A non-merchant gets an immutable empty set, so callers must not try to change the
        // returned set in that case.
        return getMerchantProfile(pubkey)
            .thenApply(opt -> opt.map(MerchantProfile::getPaymentMethods).orElse(Set.of()));
    }

    /**
     * Check if a merchant accepts a specific payment method.
     *
     * @param pubkey public key in hex format
     * @param paymentMethod payment method to check
     * @return future containing true if the merchant accepts the payment method
     */
    default CompletableFuture<Boolean> merchantAcceptsPaymentMethod(String pubkey, PaymentMethod paymentMethod) {
        // The decision about the method is left to MerchantProfile.acceptsPaymentMethod; a missing
        // profile always answers false.
        return getMerchantProfile(pubkey)
            .thenApply(opt -> opt.map(p -> p.acceptsPaymentMethod(paymentMethod)).orElse(false));
    }

    /**
     * Check if a merchant accepts Lightning payments.
     *
     * @param pubkey public key in hex format
     * @return future containing true if the merchant accepts Lightning
     */
    default CompletableFuture<Boolean> merchantAcceptsLightning(String pubkey) {
        // This delegates through merchantAcceptsPaymentMethod, so an implementation that overrides
        // that method changes this result too.
        return merchantAcceptsPaymentMethod(pubkey, PaymentMethod.LIGHTNING);
    }

    /**
     * Check if a merchant accepts Ecash payments.
     *
     * @param pubkey public key in hex format
     * @return future containing true if the merchant accepts Ecash
     */
    default CompletableFuture<Boolean> merchantAcceptsEcash(String pubkey) {
        // This delegates like merchantAcceptsLightning, only with ECASH.
        return merchantAcceptsPaymentMethod(pubkey, PaymentMethod.ECASH);
    }
}
