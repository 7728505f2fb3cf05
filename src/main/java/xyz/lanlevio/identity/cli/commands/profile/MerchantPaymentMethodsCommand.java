/*
 * Lists the payment methods a merchant accepts, fetched through the profile port for one validated
 * public key. Two flags choose among four output shapes: a JSON array or one line per method, each
 * holding codes or display names. Nothing is printed to standard output before the result, so the
 * JSON form can be piped as is; errors go to standard error with exit code 1.
 */
package xyz.lanlevio.identity.cli.commands.profile;

import java.util.Set;
import java.util.concurrent.Callable;

import picocli.CommandLine;

import xyz.lanlevio.identity.api.ports.ProfilePort;
import xyz.lanlevio.identity.domain.PaymentMethod;

/**
 * Gets the accepted payment methods for a merchant.
 */
@CommandLine.Command(
        name = "payment-methods",
        description = "Get merchant accepted payment methods",
        mixinStandardHelpOptions = true
)
public class MerchantPaymentMethodsCommand implements Callable<Integer> {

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

    @CommandLine.Option(
            names = "--codes",
            description = "Output codes instead of display names"
    )
    private boolean codes;

    private final ProfilePort profilePort;

    public MerchantPaymentMethodsCommand(ProfilePort profilePort) {
        this.profilePort = profilePort;
    }

    public MerchantPaymentMethodsCommand() {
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

            Set<PaymentMethod> methods = profilePort.getMerchantPaymentMethods(pubkey).join();

            // Each entry is quoted without escaping and joined with commas, in the set's iteration
            // order; an empty set gives [], and with --codes two methods might give ["lightning",
            // "cash"].
            if (json) {
                String jsonArray = "[" + methods.stream()
                        .map(pm -> "\"" + (codes ? pm.getCode() : pm.getDisplayName()) + "\"")
                        .reduce((a, b) -> a + ", " + b)
                        .orElse("") + "]";
                System.out.println(jsonArray);
            } else {
                // In text form an empty set prints a placeholder instead of nothing, and without
                // --codes each line shows the display name followed by the code in parentheses.
                if (methods.isEmpty()) {
                    System.out.println("(no payment methods)");
                } else {
                    methods.forEach(pm -> {
                        if (codes) {
                            System.out.println(pm.getCode());
                        } else {
                            System.out.println(pm.getDisplayName() + " (" + pm.getCode() + ")");
                        }
                    });
                }
            }

            return 0;

        } catch (IllegalArgumentException e) {
            System.err.println("Error: " + e.getMessage());
            return 1;
        } catch (Exception e) {
            System.err.println("Error getting merchant payment methods: " + e.getMessage());
            return 1;
        }
    }

    /**
     * Same 64-hex-digit rule as the other merchant commands; a failure exits with 1.
     */
    private void validatePubkey(String pubkey) {
        if (pubkey == null || pubkey.length() != 64 || !pubkey.matches("[0-9a-fA-F]+")) {
            throw new IllegalArgumentException("Invalid public key format: expected 64 hex characters");
        }
    }
}
