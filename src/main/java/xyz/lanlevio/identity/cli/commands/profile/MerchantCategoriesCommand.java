/*
 * Fetches a merchant's product categories for a hex public key through ProfilePort and prints them
 * as a JSON array or one per line. call() first requires an injected port. It then validates the
 * key format before any request, so a malformed key fails without calling the port. Validation
 * errors and other exceptions are caught separately and get different message prefixes. Both yield
 * exit code 1.
 */
package xyz.lanlevio.identity.cli.commands.profile;

import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;

import xyz.lanlevio.identity.api.ports.ProfilePort;

/**
 * Gets the product categories of a merchant.
 */
@CommandLine.Command(
        name = "categories",
        description = "Get merchant product categories",
        mixinStandardHelpOptions = true
)
public class MerchantCategoriesCommand implements Callable<Integer> {

    @CommandLine.Parameters(
            index = "0",
            description = "Public key (hex format, 64 characters)"
    )
    private String pubkey;

    @CommandLine.Option(
            names = "--json",
            description = "Output as JSON array"
    )
    private boolean json;

    private final ProfilePort profilePort;

    public MerchantCategoriesCommand(ProfilePort profilePort) {
        this.profilePort = profilePort;
    }

    public MerchantCategoriesCommand() {
        this.profilePort = null;
    }

    @Override
    public Integer call() {
        if (profilePort == null) {
            System.err.println("Error: ProfilePort not configured. This command requires bunker connection.");
            return 1;
        }

        try {
            // Throws IllegalArgumentException for a bad key, which the first catch clause handles.
            validatePubkey(pubkey);

            List<String> categories = profilePort.getMerchantCategories(pubkey).join();

            if (json) {
                // Builds the array by hand, wrapping each category in double quotes and joining
                // them with ", ". For example, categories a and b give ["a", "b"]. An empty list
                // gives [] because orElse supplies an empty string.
                String jsonArray = "[" + categories.stream()
                        .map(c -> "\"" + c + "\"")
                        .reduce((a, b) -> a + ", " + b)
                        .orElse("") + "]";
                System.out.println(jsonArray);
            } else if (categories.isEmpty()) {
                // Shows an explicit placeholder in text mode so that an empty result still prints
                // a line.
                System.out.println("(no categories)");
            } else {
                categories.forEach(System.out::println);
            }

            return 0;

        } catch (IllegalArgumentException e) {
            // Runs for the format error from validatePubkey and for any other
            // IllegalArgumentException raised in the try block.
            System.err.println("Error: " + e.getMessage());
            return 1;
        } catch (Exception e) {
            // Unlike the bunker commands, uses the exception's own message rather than its
            // cause's.
            System.err.println("Error getting merchant categories: " + e.getMessage());
            return 1;
        }
    }

    private void validatePubkey(String pubkey) {
        // Accepts exactly 64 characters, all hex digits in either case. A null key, 63 characters,
        // or a 'g' anywhere all fail.
        if (pubkey == null || pubkey.length() != 64 || !pubkey.matches("[0-9a-fA-F]+")) {
            throw new IllegalArgumentException("Invalid public key format: expected 64 hex characters");
        }
    }
}
