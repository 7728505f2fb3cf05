/*
 * Answers whether one public key's merchant profile is active by asking the profile port, and
 * prints only true or false on standard output with no progress line. Scripts can therefore read
 * either the printed word or the exit code.
 */
package xyz.lanlevio.identity.cli.commands.profile;

import java.util.concurrent.Callable;

import picocli.CommandLine;

import xyz.lanlevio.identity.api.ports.ProfilePort;

/**
 * Checks if a merchant is currently active.
 */
@CommandLine.Command(
        name = "is-active",
        description = "Check if a merchant is currently active",
        mixinStandardHelpOptions = true
)
public class MerchantIsActiveCommand implements Callable<Integer> {

    @CommandLine.Parameters(
            index = "0",
            description = "Public key (hex format, 64 characters)"
    )
    private String pubkey;

    private final ProfilePort profilePort;

    public MerchantIsActiveCommand(ProfilePort profilePort) {
        this.profilePort = profilePort;
    }

    public MerchantIsActiveCommand() {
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

            // join blocks for the answer; a failure it raises falls to the generic catch and is
            // printed to standard error, leaving standard output empty.
            boolean isActive = profilePort.isMerchantActive(pubkey).join();

            System.out.println(isActive ? "true" : "false");
            // Exit codes: 0 active, 1 inactive, 2 invalid key or failure, so scripts can tell "no"
            // from "error"; a missing port also returns 2.
            return isActive ? 0 : 1;

        } catch (IllegalArgumentException e) {
            System.err.println("Error: " + e.getMessage());
            return 2;
        } catch (Exception e) {
            System.err.println("Error checking merchant active status: " + e.getMessage());
            return 2;
        }
    }

    /**
     * Exactly 64 hex digits in either case; anything else throws IllegalArgumentException, which
     * call turns into exit code 2.
     */
    private void validatePubkey(String pubkey) {
        if (pubkey == null || pubkey.length() != 64 || !pubkey.matches("[0-9a-fA-F]+")) {
            throw new IllegalArgumentException("Invalid public key format: expected 64 hex characters");
        }
    }
}
