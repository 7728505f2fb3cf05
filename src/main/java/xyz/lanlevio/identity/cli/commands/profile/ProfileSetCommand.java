/*
 * Updates a kind-0 profile for one hex public key by merging the options given on the command line
 * into the profile currently stored, then writing the result back through a ProfilePort. call
 * checks that a port was injected, validates the key and requires at least one field option. It
 * then reads the existing profile, falling back to an empty one, and builds new metadata in which
 * each given option replaces the stored value and every other field keeps its stored value. The
 * update future is awaited, and only the fields given on this run are echoed. Errors go to stderr
 * with exit code 1.
 */
package xyz.lanlevio.identity.cli.commands.profile;

import java.util.concurrent.Callable;

import picocli.CommandLine;

import xyz.lanlevio.identity.api.ports.ProfilePort;
import xyz.lanlevio.identity.domain.ProfileMetadata;

/**
 * Command to set/update profile metadata on the bunker.
 */
@CommandLine.Command(
        name = "set",
        description = "Set/update profile metadata for a public key",
        mixinStandardHelpOptions = true
)
public class ProfileSetCommand implements Callable<Integer> {

    /**
     * Only picocli checks that this argument is present; its format is checked by validatePubkey
     * inside call.
     */
    @CommandLine.Parameters(
            index = "0",
            description = "Public key (hex format, 64 characters)"
    )
    private String pubkey;

    /**
     * Each field option stays null when it is not given, and null means keep the stored value. An
     * explicitly given empty string is non-null, so it replaces the stored value.
     */
    @CommandLine.Option(
            names = "--name",
            description = "Display name"
    )
    private String name;

    @CommandLine.Option(
            names = "--about",
            description = "Biography or description"
    )
    private String about;

    @CommandLine.Option(
            names = "--picture",
            description = "Profile picture URL"
    )
    private String picture;

    @CommandLine.Option(
            names = "--nip05",
            description = "NIP-05 identifier (user@domain.com)"
    )
    private String nip05;

    @CommandLine.Option(
            names = "--lud16",
            description = "Lightning address"
    )
    private String lud16;

    @CommandLine.Option(
            names = "--banner",
            description = "Banner image URL"
    )
    private String banner;

    @CommandLine.Option(
            names = "--website",
            description = "Website URL"
    )
    private String website;

    @CommandLine.Option(
            names = "--relay",
            description = "Relay URL to publish to",
            defaultValue = "ws://localhost:8080"
    )
    private String relayUrl;

    /**
     * Null when the no-argument constructor was used; call checks this first and exits with 1.
     */
    private final ProfilePort profilePort;

    /**
     * Creates a new ProfileSetCommand with the given port.
     *
     * @param profilePort the profile port
     */
    public ProfileSetCommand(ProfilePort profilePort) {
        this.profilePort = profilePort;
    }

    /**
     * Default constructor; leaves the profile port unconfigured.
     */
    public ProfileSetCommand() {
        this.profilePort = null;
    }

    /**
     * Executes the profile set command.
     *
     * @return exit code (0 for success, 1 for error)
     */
    @Override
    public Integer call() {
        // Exits before any validation or port call, so nothing is read or written.
        if (profilePort == null) {
            System.err.println("Error: ProfilePort not configured. This command requires bunker connection.");
            return 1;
        }

        try {
            // Validate pubkey format
            validatePubkey(pubkey);

            // Check if any field is provided
            if (name == null && about == null && picture == null && nip05 == null &&
                    lud16 == null && banner == null && website == null) {
                // Reached only when all seven field options are null. It exits with 1 before any
                // call to the port, so no read or write happens.
                System.err.println("Error: At least one profile field must be specified.");
                System.err.println("Use --name, --about, --picture, --nip05, --lud16, --banner, or --website");
                return 1;
            }

            // The read must come before the write because the merge takes every field that was not
            // given from the existing profile. Skipping the read would clear those fields on
            // update.
            System.out.println("Updating profile for " + truncatePubkey(pubkey) + "...");

            // Get existing profile to merge with updates (async, returns Optional<ProfileMetadata>)
            ProfileMetadata existing = profilePort.getProfile(pubkey).join().orElse(ProfileMetadata.empty());

            // Build updated metadata (merge with existing)
            ProfileMetadata metadata = ProfileMetadata.builder()
                    .name(name != null ? name : existing.name())
                    .about(about != null ? about : existing.about())
                    .picture(picture != null ? picture : existing.picture())
                    .nip05(nip05 != null ? nip05 : existing.nip05())
                    .lud16(lud16 != null ? lud16 : existing.lud16())
                    .banner(banner != null ? banner : existing.banner())
                    .website(website != null ? website : existing.website())
                    .build();

            // Update profile and wait for completion
            profilePort.updateProfile(pubkey, metadata).join();

            // Printed only after the update future completes normally. If it completes
            // exceptionally, join throws a CompletionException, which the generic catch handles
            // instead.
            System.out.println("✓ Profile updated successfully");
            System.out.println();
            System.out.println("Updated fields:");

            // Lists only the options given on this run, not the values carried over from the
            // existing profile.
            if (name != null) System.out.println("  Name:     " + name);
            if (about != null) System.out.println("  About:    " + about);
            if (picture != null) System.out.println("  Picture:  " + picture);
            if (nip05 != null) System.out.println("  NIP-05:   " + nip05);
            if (lud16 != null) System.out.println("  LUD-16:   " + lud16);
            if (banner != null) System.out.println("  Banner:   " + banner);
            if (website != null) System.out.println("  Website:  " + website);

            return 0;

        } catch (IllegalArgumentException e) {
            // Reached for the pubkey check from validatePubkey.
            System.err.println("Error: " + e.getMessage());
            return 1;

        } catch (Exception e) {
            // Failures from getProfile or updateProfile come through join wrapped in
            // CompletionException and land here.
            System.err.println("Error updating profile: " + e.getMessage());
            return 1;
        }
    }

    /**
     * Validates the public key format.
     */
    private void validatePubkey(String pubkey) {
        // The length check runs before the regex. Exactly 64 hex digits in either case pass.
        if (pubkey == null || pubkey.length() != 64 || !pubkey.matches("[0-9a-fA-F]+")) {
            throw new IllegalArgumentException("Invalid public key format: expected 64 hex characters");
        }
    }

    /**
     * Truncates pubkey for display.
     */
    private String truncatePubkey(String pubkey) {
        // Keys of 16 characters or fewer are returned whole. Because validation runs first, the
        // key here is always 64 characters, which shortens to 8 + "..." + 8 characters.
        if (pubkey == null || pubkey.length() <= 16) {
            return pubkey;
        }
        return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
    }
}
