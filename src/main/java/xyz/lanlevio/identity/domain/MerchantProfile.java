package xyz.lanlevio.identity.domain;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Represents a merchant profile with merchant-specific fields.
 *
 * <p>This is a core domain object representing a merchant's business profile.
 * It follows the immutable value object pattern with defensive copying.</p>
 *
 * @param active         whether the merchant is currently active
 * @param categories     list of product/service categories
 * @param storeDescription extended business description
 * @param location       physical location
 * @param operatingHours operating hours information
 * @param paymentMethods enabled payment methods
 */
public record MerchantProfile(
        boolean active,
        List<String> categories,
        String storeDescription,
        String location,
        String operatingHours,
        Set<PaymentMethod> paymentMethods
) {
    /**
     * Merchant profile d-tag constant.
     */
    public static final String D_TAG = "imani:merchant";

    /**
     * NIP-78 event kind for app-specific data.
     */
    public static final int KIND = 30078;

    /**
     * Compact constructor with defensive copying.
     */
    public MerchantProfile {
        // List.copyOf rejects null elements with a NullPointerException, so a category list
        // containing null cannot be stored. A null list becomes an empty list.
        categories = categories != null ? List.copyOf(categories) : List.of();
        // EnumSet.copyOf throws IllegalArgumentException for an empty non-EnumSet collection,
        // which is why an empty set is mapped to Set.of() instead. The copy is wrapped so callers
        // cannot change the stored set.
        paymentMethods = paymentMethods != null && !paymentMethods.isEmpty()
                ? Collections.unmodifiableSet(EnumSet.copyOf(paymentMethods))
                : Set.of();
    }

    /**
     * Creates an inactive merchant profile.
     *
     * @return empty inactive merchant profile
     */
    public static MerchantProfile inactive() {
        // Passing null text fields is allowed; the getters wrap them in Optional.
        return new MerchantProfile(false, List.of(), null, null, null, Set.of());
    }

    /**
     * Creates an active merchant profile.
     *
     * @param categories product/service categories
     * @return active merchant profile
     */
    public static MerchantProfile active(List<String> categories) {
        // A null category list becomes an empty list through the compact constructor.
        return new MerchantProfile(true, categories, null, null, null, Set.of());
    }

    /**
     * Creates a builder for constructing merchant profiles.
     *
     * @return new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns true (this is always a merchant profile).
     *
     * @return always true
     */
    public boolean isMerchant() {
        return true;
    }

    /**
     * Returns true if the merchant is currently active.
     *
     * @return true if active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Returns true if this merchant has a specific category.
     * Comparison is case-insensitive.
     *
     * @param category the category to check
     * @return true if the merchant has this category
     */
    public boolean hasCategory(String category) {
        // Null or blank queries never match, so an empty category can never be found.
        if (category == null || category.isBlank()) {
            return false;
        }
        // Only the query is trimmed; stored categories are lowercased but not trimmed, so " Food"
        // stored will not match "food". toLowerCase uses the default locale for both sides.
        String normalizedCategory = category.trim().toLowerCase();
        return categories.stream()
                .map(String::toLowerCase)
                .anyMatch(c -> c.equals(normalizedCategory));
    }

    /**
     * Returns true if this merchant has any categories defined.
     *
     * @return true if categories exist
     */
    public boolean hasCategories() {
        return !categories.isEmpty();
    }

    /**
     * Returns the list of product/service categories.
     *
     * @return immutable list of categories
     */
    public List<String> getCategories() {
        return categories;
    }

    /**
     * Returns true if this merchant accepts a specific payment method.
     *
     * @param method the payment method to check
     * @return true if the merchant accepts this payment method
     */
    public boolean acceptsPaymentMethod(PaymentMethod method) {
        // A null method returns false here without querying the set.
        return method != null && paymentMethods.contains(method);
    }

    /**
     * Returns true if this merchant accepts Lightning Network payments.
     *
     * @return true if accepts Lightning
     */
    public boolean acceptsLightning() {
        return acceptsPaymentMethod(PaymentMethod.LIGHTNING);
    }

    /**
     * Returns true if this merchant accepts eCash payments.
     *
     * @return true if accepts eCash
     */
    public boolean acceptsEcash() {
        return acceptsPaymentMethod(PaymentMethod.ECASH);
    }

    /**
     * Returns true if this merchant accepts credit card payments.
     *
     * @return true if accepts credit cards
     */
    public boolean acceptsCreditCard() {
        return acceptsPaymentMethod(PaymentMethod.CREDIT_CARD);
    }

    /**
     * Returns true if this merchant accepts cash payments.
     *
     * @return true if accepts cash
     */
    public boolean acceptsCash() {
        return acceptsPaymentMethod(PaymentMethod.CASH);
    }

    /**
     * Returns true if this merchant accepts mobile money payments.
     *
     * @return true if accepts mobile money
     */
    public boolean acceptsMobileMoney() {
        return acceptsPaymentMethod(PaymentMethod.MOBILE_MONEY);
    }

    /**
     * Returns true if this merchant accepts bank transfer payments.
     *
     * @return true if accepts bank transfers
     */
    public boolean acceptsBankTransfer() {
        return acceptsPaymentMethod(PaymentMethod.BANK_TRANSFER);
    }

    /**
     * Returns true if this merchant accepts on-chain Bitcoin payments.
     *
     * @return true if accepts on-chain Bitcoin
     */
    public boolean acceptsBitcoinOnchain() {
        return acceptsPaymentMethod(PaymentMethod.BITCOIN_ONCHAIN);
    }

    /**
     * Returns true if this merchant accepts voucher payments.
     *
     * @return true if accepts vouchers
     */
    public boolean acceptsVoucher() {
        return acceptsPaymentMethod(PaymentMethod.VOUCHER);
    }

    /**
     * Returns true if this merchant has any payment methods defined.
     *
     * @return true if payment methods exist
     */
    public boolean hasPaymentMethods() {
        return !paymentMethods.isEmpty();
    }

    /**
     * Returns the set of accepted payment methods.
     *
     * @return immutable set of payment methods
     */
    public Set<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    /**
     * Returns the store description, if set.
     *
     * @return optional store description
     */
    public Optional<String> getStoreDescription() {
        return Optional.ofNullable(storeDescription);
    }

    /**
     * Returns the location, if set.
     *
     * @return optional location
     */
    public Optional<String> getLocation() {
        return Optional.ofNullable(location);
    }

    /**
     * Returns the operating hours, if set.
     *
     * @return optional operating hours
     */
    public Optional<String> getOperatingHours() {
        return Optional.ofNullable(operatingHours);
    }

    /**
     * Returns a new MerchantProfile with the active status set.
     *
     * @param newActive the new active status
     * @return new MerchantProfile with updated active
     */
    public MerchantProfile withActive(boolean newActive) {
        // Each with-method builds a new record through the compact constructor, so the collections
        // are copied again and the same null and empty rules apply.
        return new MerchantProfile(newActive, categories, storeDescription, location, operatingHours, paymentMethods);
    }

    /**
     * Returns a new MerchantProfile with the categories set.
     *
     * @param newCategories the new categories
     * @return new MerchantProfile with updated categories
     */
    public MerchantProfile withCategories(List<String> newCategories) {
        return new MerchantProfile(active, newCategories, storeDescription, location, operatingHours, paymentMethods);
    }

    /**
     * Returns a new MerchantProfile with the store description set.
     *
     * @param newDescription the new store description
     * @return new MerchantProfile with updated description
     */
    public MerchantProfile withStoreDescription(String newDescription) {
        return new MerchantProfile(active, categories, newDescription, location, operatingHours, paymentMethods);
    }

    /**
     * Returns a new MerchantProfile with the location set.
     *
     * @param newLocation the new location
     * @return new MerchantProfile with updated location
     */
    public MerchantProfile withLocation(String newLocation) {
        return new MerchantProfile(active, categories, storeDescription, newLocation, operatingHours, paymentMethods);
    }

    /**
     * Returns a new MerchantProfile with the operating hours set.
     *
     * @param newOperatingHours the new operating hours
     * @return new MerchantProfile with updated operating hours
     */
    public MerchantProfile withOperatingHours(String newOperatingHours) {
        return new MerchantProfile(active, categories, storeDescription, location, newOperatingHours, paymentMethods);
    }

    /**
     * Returns a new MerchantProfile with the payment methods set.
     *
     * @param newPaymentMethods the new payment methods
     * @return new MerchantProfile with updated payment methods
     */
    public MerchantProfile withPaymentMethods(Set<PaymentMethod> newPaymentMethods) {
        return new MerchantProfile(active, categories, storeDescription, location, operatingHours, newPaymentMethods);
    }

    /**
     * Builder for constructing MerchantProfile instances.
     */
    public static class Builder {
        /**
         * Defaults give an inactive profile with empty collections when build is called without
         * setters.
         */
        private boolean active = false;
        private List<String> categories = List.of();
        private String storeDescription;
        private String location;
        private String operatingHours;
        private Set<PaymentMethod> paymentMethods = Set.of();

        /**
         * Sets the active status.
         *
         * @param active whether the merchant is active
         * @return this builder
         */
        public Builder active(boolean active) {
            this.active = active;
            return this;
        }

        /**
         * Sets the categories.
         *
         * @param categories product/service categories
         * @return this builder
         */
        public Builder categories(List<String> categories) {
            // Null is accepted here; the constructor turns it into an empty list at build time.
            this.categories = categories;
            return this;
        }

        /**
         * Sets the categories from varargs.
         *
         * @param categories product/service categories
         * @return this builder
         */
        public Builder categories(String... categories) {
            // List.of throws NullPointerException for any null vararg element.
            this.categories = List.of(categories);
            return this;
        }

        /**
         * Sets the store description.
         *
         * @param storeDescription extended business description
         * @return this builder
         */
        public Builder storeDescription(String storeDescription) {
            this.storeDescription = storeDescription;
            return this;
        }

        /**
         * Sets the location.
         *
         * @param location physical location
         * @return this builder
         */
        public Builder location(String location) {
            this.location = location;
            return this;
        }

        /**
         * Sets the operating hours.
         *
         * @param operatingHours operating hours information
         * @return this builder
         */
        public Builder operatingHours(String operatingHours) {
            this.operatingHours = operatingHours;
            return this;
        }

        /**
         * Sets the payment methods.
         *
         * @param paymentMethods enabled payment methods
         * @return this builder
         */
        public Builder paymentMethods(Set<PaymentMethod> paymentMethods) {
            // The set is stored as given and copied only in build, so later changes to the
            // caller's set before build are seen.
            this.paymentMethods = paymentMethods;
            return this;
        }

        /**
         * Sets the payment methods from varargs.
         *
         * @param paymentMethods enabled payment methods
         * @return this builder
         */
        public Builder paymentMethods(PaymentMethod... paymentMethods) {
            // An empty varargs call maps to Set.of() because EnumSet.copyOf cannot copy an empty
            // non-EnumSet collection.
            this.paymentMethods = paymentMethods.length > 0 ? EnumSet.copyOf(List.of(paymentMethods)) : Set.of();
            return this;
        }

        /**
         * Builds the MerchantProfile instance.
         *
         * @return new MerchantProfile instance
         */
        public MerchantProfile build() {
            return new MerchantProfile(active, categories, storeDescription, location, operatingHours, paymentMethods);
        }
    }
}
