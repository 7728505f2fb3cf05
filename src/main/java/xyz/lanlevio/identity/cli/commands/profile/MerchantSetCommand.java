/*
 * Writes a merchant profile for one public key by merging command-line values over the profile
 * already stored. call validates the key, resolves the active flag, parses payment codes, reads
 * the current profile through the port, builds a new one field by field and writes it back,
 * joining on each asynchronous call in that order. Afterwards it echoes only the values given on
 * this command line, not the merged result. A missing port, a bad key or any failure returns exit
 * code 1.
 */
package xyz.lanlevio.identity.cli.commands.profile;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import picocli.CommandLine;

import xyz.lanlevio.identity.api.ports.ProfilePort;
import xyz.lanlevio.identity.domain.MerchantProfile;
import xyz.lanlevio.identity.domain.PaymentMethod;

/**
 * Sets or updates a merchant profile.
 */
@CommandLine.Command(
        name = "set",
        description = "Set/update merchant profile for a public key",
        mixinStandardHelpOptions = true
)
public class MerchantSetCommand implements Callable<Integer> {

    @CommandLine.Parameters(
            index = "0",
            description = "Public key (hex format, 64 characters)"
    )
    private String pubkey;

    /**
     * Defaults to true, and giving --active also sets true, so --inactive is the only way to turn a merchant off.
     */
    @CommandLine.Option(
            names = "--active",
            description = "Set merchant as active",
            defaultValue = "true",
            fallbackValue = "true"
    )
    private boolean active;

    /**
     * Overrides --active: when both flags are given the merchant is stored as inactive.
     */
    @CommandLine.Option(
            names = "--inactive",
            description = "Set merchant as inactive"
    )
    private boolean inactive;

    /**
     * split lets --categories a,b and a repeated --categories a --categories b both yield [a, b];
     * an absent option leaves the list null, which call reads as keeping the stored categories.
     */
    @CommandLine.Option(
            names = "--categories",
            description = "Business categories (comma-separated)",
            split = ","
    )
    private List<String> categories;

    @CommandLine.Option(
            names = "--description",
            description = "Store description"
    )
    private String storeDescription;

    @CommandLine.Option(
            names = "--location",
            description = "Physical location or service area"
    )
    private String location;

    @CommandLine.Option(
            names = "--hours",
            description = "Operating hours (e.g., 'Mon-Fri 9:00-17:00')"
    )
    private String operatingHours;

    /**
     * When the option is absent the list is null, which parsePaymentMethods turns into an empty
     * set and call into keeping the stored methods.
     */
    @CommandLine.Option(
            names = "--payment-methods",
            description = "Accepted payment methods (comma-separated codes: lightning,ecash,credit_card,cash,mobile_money,bank_transfer,bitcoin_onchain,voucher)",
            split = ","
    )
    private List<String> paymentMethods;

    private final ProfilePort profilePort;

    public MerchantSetCommand(ProfilePort profilePort) {
        this.profilePort = profilePort;
    }

    public MerchantSetCommand() {
        this.profilePort = null;
    }

    @Override
    public Integer call() {
        if (profilePort == null) {
            System.err.println("Error: ProfilePort not configured. This command requires bunker connection.");
            return 1;
        }

        try {
            validatePubkey(pubkey);

            System.out.println("Setting merchant profile for " + truncatePubkey(pubkey) + "...");

            // Determine active state
            boolean isActive = !inactive && active;

            // Parse payment methods
            Set<PaymentMethod> methods = parsePaymentMethods(paymentMethods);

            // Get existing profile to merge with
            Optional<MerchantProfile> existingOpt = profilePort.getMerchantProfile(pubkey).join();
            // With no stored profile, MerchantProfile.inactive() supplies the values for every
            // option left out. Active is never taken from the stored profile: it is false only
            // with --inactive and true otherwise, so running set without --inactive makes a
            // disabled merchant active again.
            MerchantProfile existing = existingOpt.orElse(MerchantProfile.inactive());

            // Build updated profile
            MerchantProfile profile = MerchantProfile.builder()
                    .active(isActive)
                    .categories(categories != null ? categories : existing.categories())
                    .storeDescription(storeDescription != null ? storeDescription : existing.getStoreDescription().orElse(null))
                    .location(location != null ? location : existing.getLocation().orElse(null))
                    .operatingHours(operatingHours != null ? operatingHours : existing.getOperatingHours().orElse(null))
                    .paymentMethods(!methods.isEmpty() ? methods : existing.paymentMethods())
                    .build();

            // Each text option replaces the stored value only when given; an empty parsed method
            // set, from no option or from only unknown codes, keeps the stored methods, so this
            // command cannot clear them.
            profilePort.setMerchantProfile(pubkey, profile).join();

            System.out.println("✓ Merchant profile updated successfully");

            // Show what was set
            System.out.println();
            System.out.println("  Active:           " + (isActive ? "✓ Yes" : "✗ No"));
            if (categories != null && !categories.isEmpty()) {
                System.out.println("  Categories:       " + String.join(", ", categories));
            }
            if (storeDescription != null) {
                System.out.println("  Description:      " + storeDescription);
            }
            if (location != null) {
                System.out.println("  Location:         " + location);
            }
            if (operatingHours != null) {
                System.out.println("  Operating Hours:  " + operatingHours);
            }
            if (!methods.isEmpty()) {
                String methodsStr = methods.stream()
                        .map(PaymentMethod::getDisplayName)
                        .collect(Collectors.joining(", "));
                System.out.println("  Payment Methods:  " + methodsStr);
            }

            return 0;

        } catch (IllegalArgumentException e) {
            System.err.println("Error: " + e.getMessage());
            return 1;
        } catch (Exception e) {
            System.err.println("Error setting merchant profile: " + e.getMessage());
            return 1;
        }
    }

    /**
     * Returns an immutable empty set for null or empty input. Otherwise each code is trimmed and
     * lowercased before lookup, so " Lightning" is looked up as lightning, and unknown codes print
     * a warning and are skipped. The EnumSet drops duplicates and iterates in enum declaration
     * order, so lightning,lightning yields one method.
     */
    private Set<PaymentMethod> parsePaymentMethods(List<String> codes) {
        if (codes == null || codes.isEmpty()) {
            return Set.of();
        }

        Set<PaymentMethod> result = EnumSet.noneOf(PaymentMethod.class);
        for (String code : codes) {
            PaymentMethod.fromCode(code.trim().toLowerCase())
                    .ifPresentOrElse(
                            result::add,
                            () -> System.err.println("Warning: Unknown payment method code: " + code)
                    );
        }
        return result;
    }

    /**
     * Exactly 64 hex digits in either case, checked before anything is printed or fetched.
     */
    private void validatePubkey(String pubkey) {
        if (pubkey == null || pubkey.length() != 64 || !pubkey.matches("[0-9a-fA-F]+")) {
            throw new IllegalArgumentException("Invalid public key format: expected 64 hex characters");
        }
    }

    /**
     * First and last 8 characters around three dots, so a validated key prints as 19 characters.
     */
    private String truncatePubkey(String pubkey) {
        if (pubkey == null || pubkey.length() <= 16) return pubkey;
        return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
    }
}
