/*
 * Turns off the merchant profile of one public key through the profile port after checking the
 * key's form, printing a progress line and then a success line. A missing port, a malformed key
 * and any failure from the port each print to standard error and return exit code 1; success
 * returns 0.
 */
package xyz.lanlevio.identity.cli.commands.profile;

import java.util.concurrent.Callable;

import picocli.CommandLine;

import xyz.lanlevio.identity.api.ports.ProfilePort;

/**
 * Disables a merchant profile by setting active=false.
 */
@CommandLine.Command(
        name = "disable",
        description = "Disable a merchant profile (sets active=false)",
        mixinStandardHelpOptions = true
)
public class MerchantDisableCommand implements Callable<Integer> {

    @CommandLine.Parameters(
            index = "0",
            description = "Public key (hex format, 64 characters)"
    )
    private String pubkey;

    private final ProfilePort profilePort;

    public MerchantDisableCommand(ProfilePort profilePort) {
        this.profilePort = profilePort;
    }

    public MerchantDisableCommand() {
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

            System.out.println("Disabling merchant profile for " + truncatePubkey(pubkey) + "...");

            profilePort.disableMerchant(pubkey).join();

            System.out.println("✓ Merchant profile disabled successfully");
            return 0;

        } catch (IllegalArgumentException e) {
            System.err.println("Error: " + e.getMessage());
            return 1;
        } catch (Exception e) {
            System.err.println("Error disabling merchant profile: " + e.getMessage());
            return 1;
        }
    }

    /**
     * Accepts exactly 64 hex digits in either case; a 63-character key or one containing g throws
     * IllegalArgumentException, which call reports as a plain Error line.
     */
    private void validatePubkey(String pubkey) {
        if (pubkey == null || pubkey.length() != 64 || !pubkey.matches("[0-9a-fA-F]+")) {
            throw new IllegalArgumentException("Invalid public key format: expected 64 hex characters");
        }
    }

    /**
     * Shows the first and last 8 characters around three dots, so a validated 64-character key
     * prints as 19 characters; keys of 16 or fewer characters are returned whole.
     */
    private String truncatePubkey(String pubkey) {
        if (pubkey == null || pubkey.length() <= 16) return pubkey;
        return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
    }
}
