/*
 * Reports whether the profile port counts a public key as a merchant, printing only true or false
 * on standard output so scripts can read the word or the exit code. Errors go to standard error,
 * so standard output stays empty when the check fails.
 */
package xyz.lanlevio.identity.cli.commands.profile;

import java.util.concurrent.Callable;

import picocli.CommandLine;

import xyz.lanlevio.identity.api.ports.ProfilePort;

/**
 * Checks if an identity has a merchant profile.
 */
@CommandLine.Command(
        name = "is-merchant",
        description = "Check if an identity has a merchant profile",
        mixinStandardHelpOptions = true
)
public class MerchantIsMerchantCommand implements Callable<Integer> {

    @CommandLine.Parameters(
            index = "0",
            description = "Public key (hex format, 64 characters)"
    )
    private String pubkey;

    private final ProfilePort profilePort;

    public MerchantIsMerchantCommand(ProfilePort profilePort) {
        this.profilePort = profilePort;
    }

    public MerchantIsMerchantCommand() {
        this.profilePort = null;
    }

    @Override
    public Integer call() {
        if (profilePort == null) {
            System.err.println("Error: ProfilePort not configured. This command requires bunker connection.");
            return 2;
        }

        try {
            validatePubkey(pubkey);

            // Runs only after validatePubkey passes, so the port never sees a malformed key; join
            // blocks until it answers.
            boolean isMerchant = profilePort.isMerchant(pubkey).join();

            System.out.println(isMerchant ? "true" : "false");
            // Exit codes: 0 is a merchant, 1 is not, 2 is an invalid key, failure or missing port.
            return isMerchant ? 0 : 1;

        } catch (IllegalArgumentException e) {
            System.err.println("Error: " + e.getMessage());
            return 2;
        } catch (Exception e) {
            System.err.println("Error checking merchant status: " + e.getMessage());
            return 2;
        }
    }

    /**
     * Accepts exactly 64 hex digits in either case; a shorter key or one with a non-hex character
     * ends with exit code 2.
     */
    private void validatePubkey(String pubkey) {
        if (pubkey == null || pubkey.length() != 64 || !pubkey.matches("[0-9a-fA-F]+")) {
            throw new IllegalArgumentException("Invalid public key format: expected 64 hex characters");
        }
    }
}
