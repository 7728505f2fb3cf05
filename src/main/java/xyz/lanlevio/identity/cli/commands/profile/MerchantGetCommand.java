/*
 * Fetches the merchant profile stored for one public key through the profile port and prints it as
 * labelled text or, with --json, as a JSON object built by hand. call checks the port, validates
 * the key, blocks on the lookup with join and passes the profile to one of the two printers.
 * Finding no profile is not an error: it prints a note and returns 0, while a missing port, a bad
 * key or a port failure return 1.
 */
package xyz.lanlevio.identity.cli.commands.profile;

import java.util.Optional;
import java.util.concurrent.Callable;

import picocli.CommandLine;

import xyz.lanlevio.identity.api.ports.ProfilePort;
import xyz.lanlevio.identity.domain.MerchantProfile;
import xyz.lanlevio.identity.domain.PaymentMethod;

/**
 * Gets the merchant profile for a public key.
 */
@CommandLine.Command(
        name = "get",
        description = "Get merchant profile for a public key",
        mixinStandardHelpOptions = true
)
public class MerchantGetCommand implements Callable<Integer> {

    @CommandLine.Parameters(
            index = "0",
            description = "Public key (hex format, 64 characters)"
    )
    private String pubkey;

    @CommandLine.Option(
            names = "--json",
            description = "Output as JSON"
    )
    private boolean json;

    private final ProfilePort profilePort;

    public MerchantGetCommand(ProfilePort profilePort) {
        this.profilePort = profilePort;
    }

    public MerchantGetCommand() {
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

            System.out.println("Fetching merchant profile for " + truncatePubkey(pubkey) + "...");

            Optional<MerchantProfile> profileOpt = profilePort.getMerchantProfile(pubkey).join();

            if (profileOpt.isEmpty()) {
                System.out.println("No merchant profile found for this public key.");
                return 0;
            }

            MerchantProfile profile = profileOpt.get();

            if (json) {
                printJson(profile);
            } else {
                printFormatted(profile);
            }

            return 0;

        } catch (IllegalArgumentException e) {
            System.err.println("Error: " + e.getMessage());
            return 1;
        } catch (Exception e) {
            System.err.println("Error fetching merchant profile: " + e.getMessage());
            return 1;
        }
    }

    /**
     * Optional text fields print only when present, while Active, Categories and Payment Methods
     * always get a line, with (none) shown when they are empty.
     */
    private void printFormatted(MerchantProfile profile) {
        System.out.println("\nMerchant Profile:");
        System.out.println("━".repeat(50));
        System.out.println("  Active:           " + (profile.isActive() ? "✓ Yes" : "✗ No"));
        System.out.println("  Categories:       " + (profile.hasCategories() ? String.join(", ", profile.categories()) : "(none)"));
        profile.getStoreDescription().ifPresent(v -> System.out.println("  Description:      " + v));
        profile.getLocation().ifPresent(v -> System.out.println("  Location:         " + v));
        profile.getOperatingHours().ifPresent(v -> System.out.println("  Operating Hours:  " + v));
        if (profile.hasPaymentMethods()) {
            // reduce joins the display names with commas; its orElse only applies to an empty
            // stream, which the hasPaymentMethods check already rules out.
            String methods = profile.paymentMethods().stream()
                    .map(PaymentMethod::getDisplayName)
                    .reduce((a, b) -> a + ", " + b)
                    .orElse("(none)");
            System.out.println("  Payment Methods:  " + methods);
        } else {
            System.out.println("  Payment Methods:  (none)");
        }
        System.out.println();
    }

    /**
     * Each optional field ends in a comma and paymentMethods is always written last without one,
     * so the object stays valid whichever optional fields are present; new fields belong before
     * paymentMethods. Categories and text values are escaped, and payment method codes are written
     * as getCode returns them.
     */
    private void printJson(MerchantProfile profile) {
        StringBuilder sb = new StringBuilder("{\n");
        sb.append("  \"active\": ").append(profile.isActive()).append(",\n");
        sb.append("  \"categories\": [");
        if (profile.hasCategories()) {
            sb.append(profile.categories().stream()
                    .map(c -> "\"" + escapeJson(c) + "\"")
                    .reduce((a, b) -> a + ", " + b)
                    .orElse(""));
        }
        sb.append("],\n");
        profile.getStoreDescription().ifPresent(v ->
                sb.append("  \"storeDescription\": \"").append(escapeJson(v)).append("\",\n"));
        profile.getLocation().ifPresent(v ->
                sb.append("  \"location\": \"").append(escapeJson(v)).append("\",\n"));
        profile.getOperatingHours().ifPresent(v ->
                sb.append("  \"operatingHours\": \"").append(escapeJson(v)).append("\",\n"));
        sb.append("  \"paymentMethods\": [");
        if (profile.hasPaymentMethods()) {
            sb.append(profile.paymentMethods().stream()
                    .map(pm -> "\"" + pm.getCode() + "\"")
                    .reduce((a, b) -> a + ", " + b)
                    .orElse(""));
        }
        sb.append("]\n");
        sb.append("}");
        System.out.println(sb);
    }

    /**
     * Doubles backslashes before the other replacements so the added escapes are not escaped
     * again; unlike the token command's version it takes no null, and it is given only category
     * strings and values from present Optionals.
     */
    private String escapeJson(String value) {
        return value.replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                    .replace("\t", "\\t");
    }

    /**
     * Exactly 64 hex digits in either case, or IllegalArgumentException, which call reports with
     * exit code 1.
     */
    private void validatePubkey(String pubkey) {
        if (pubkey == null || pubkey.length() != 64 || !pubkey.matches("[0-9a-fA-F]+")) {
            throw new IllegalArgumentException("Invalid public key format: expected 64 hex characters");
        }
    }

    /**
     * Keeps the first and last 8 characters, so a validated key prints as 19 characters.
     */
    private String truncatePubkey(String pubkey) {
        if (pubkey == null || pubkey.length() <= 16) return pubkey;
        return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
    }
}
