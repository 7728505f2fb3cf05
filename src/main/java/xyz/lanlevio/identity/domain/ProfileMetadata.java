package xyz.lanlevio.identity.domain;

import java.util.Optional;

/**
 * Represents NIP-01 kind-0 profile metadata.
 *
 * <p>This is a core domain object representing a user's public profile
 * as specified by NIP-01. All fields are optional.</p>
 *
 * @param name    display name
 * @param about   biography or description
 * @param picture profile picture URL
 * @param nip05   NIP-05 identifier (user@domain.com)
 * @param lud16   Lightning address (for zaps)
 * @param banner  banner image URL
 * @param website website URL
 */
public record ProfileMetadata(
        String name,
        String about,
        String picture,
        String nip05,
        String lud16,
        String banner,
        String website
) {

    /**
     * Creates an empty profile metadata.
     *
     * @return empty profile metadata
     */
    public static ProfileMetadata empty() {
        // All fields null; isEmpty returns true for this value, and the set command uses it as the
        // merge base when no profile exists.
        return new ProfileMetadata(null, null, null, null, null, null, null);
    }

    /**
     * Creates a profile metadata with just a name.
     *
     * @param name the display name
     * @return profile metadata with name
     */
    public static ProfileMetadata ofName(String name) {
        return new ProfileMetadata(name, null, null, null, null, null, null);
    }

    /**
     * Creates a builder for constructing profile metadata.
     *
     * @return new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the display name, if set.
     *
     * @return optional display name
     */
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    /**
     * Returns the biography, if set.
     *
     * @return optional biography
     */
    public Optional<String> getAbout() {
        return Optional.ofNullable(about);
    }

    /**
     * Returns the profile picture URL, if set.
     *
     * @return optional picture URL
     */
    public Optional<String> getPicture() {
        return Optional.ofNullable(picture);
    }

    /**
     * Returns the NIP-05 identifier, if set.
     *
     * @return optional NIP-05
     */
    public Optional<String> getNip05() {
        return Optional.ofNullable(nip05);
    }

    /**
     * Returns the Lightning address, if set.
     *
     * @return optional Lightning address
     */
    public Optional<String> getLud16() {
        return Optional.ofNullable(lud16);
    }

    /**
     * Returns the banner image URL, if set.
     *
     * @return optional banner URL
     */
    public Optional<String> getBanner() {
        return Optional.ofNullable(banner);
    }

    /**
     * Returns the website URL, if set.
     *
     * @return optional website URL
     */
    public Optional<String> getWebsite() {
        return Optional.ofNullable(website);
    }

    /**
     * Returns true if this profile has a name.
     *
     * @return true if name exists
     */
    public boolean hasName() {
        // Blank strings count as missing in the has-checks, but the Optional getters still return
        // them as present.
        return name != null && !name.isBlank();
    }

    /**
     * Returns true if this profile has a NIP-05 identifier.
     *
     * @return true if NIP-05 exists
     */
    public boolean hasNip05() {
        return nip05 != null && !nip05.isBlank();
    }

    /**
     * Returns true if this profile has a Lightning address.
     *
     * @return true if Lightning address exists
     */
    public boolean hasLightningAddress() {
        return lud16 != null && !lud16.isBlank();
    }

    /**
     * Returns true if this profile has a picture.
     *
     * @return true if picture exists
     */
    public boolean hasPicture() {
        return picture != null && !picture.isBlank();
    }

    /**
     * Returns true if this profile is empty (no fields set).
     *
     * @return true if all fields are null or blank
     */
    public boolean isEmpty() {
        // Empty means every field is null or blank, whitespace-only included; the get command
        // treats such a profile as not found.
        return !hasName() && (about == null || about.isBlank())
                && !hasPicture() && !hasNip05() && !hasLightningAddress()
                && (banner == null || banner.isBlank())
                && (website == null || website.isBlank());
    }

    /**
     * Returns a new ProfileMetadata with the name changed.
     *
     * @param newName the new name
     * @return new ProfileMetadata with updated name
     */
    public ProfileMetadata withName(String newName) {
        return new ProfileMetadata(newName, about, picture, nip05, lud16, banner, website);
    }

    /**
     * Returns a new ProfileMetadata with the about changed.
     *
     * @param newAbout the new about
     * @return new ProfileMetadata with updated about
     */
    public ProfileMetadata withAbout(String newAbout) {
        return new ProfileMetadata(name, newAbout, picture, nip05, lud16, banner, website);
    }

    /**
     * Returns a new ProfileMetadata with the picture changed.
     *
     * @param newPicture the new picture URL
     * @return new ProfileMetadata with updated picture
     */
    public ProfileMetadata withPicture(String newPicture) {
        return new ProfileMetadata(name, about, newPicture, nip05, lud16, banner, website);
    }

    /**
     * Returns a new ProfileMetadata with the NIP-05 changed.
     *
     * @param newNip05 the new NIP-05 identifier
     * @return new ProfileMetadata with updated NIP-05
     */
    public ProfileMetadata withNip05(String newNip05) {
        return new ProfileMetadata(name, about, picture, newNip05, lud16, banner, website);
    }

    /**
     * Returns a new ProfileMetadata with the Lightning address changed.
     *
     * @param newLud16 the new Lightning address
     * @return new ProfileMetadata with updated Lightning address
     */
    public ProfileMetadata withLud16(String newLud16) {
        return new ProfileMetadata(name, about, picture, nip05, newLud16, banner, website);
    }

    /**
     * Returns a new ProfileMetadata with the banner changed.
     *
     * @param newBanner the new banner URL
     * @return new ProfileMetadata with updated banner
     */
    public ProfileMetadata withBanner(String newBanner) {
        return new ProfileMetadata(name, about, picture, nip05, lud16, newBanner, website);
    }

    /**
     * Returns a new ProfileMetadata with the website changed.
     *
     * @param newWebsite the new website URL
     * @return new ProfileMetadata with updated website
     */
    public ProfileMetadata withWebsite(String newWebsite) {
        return new ProfileMetadata(name, about, picture, nip05, lud16, banner, newWebsite);
    }

    /**
     * Builder for constructing ProfileMetadata instances.
     */
    public static class Builder {
        private String name;
        private String about;
        private String picture;
        private String nip05;
        private String lud16;
        private String banner;
        private String website;

        /**
         * Sets the display name.
         *
         * @param name the display name
         * @return this builder
         */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * Sets the biography.
         *
         * @param about the biography
         * @return this builder
         */
        public Builder about(String about) {
            this.about = about;
            return this;
        }

        /**
         * Sets the profile picture URL.
         *
         * @param picture the picture URL
         * @return this builder
         */
        public Builder picture(String picture) {
            this.picture = picture;
            return this;
        }

        /**
         * Sets the NIP-05 identifier.
         *
         * @param nip05 the NIP-05
         * @return this builder
         */
        public Builder nip05(String nip05) {
            this.nip05 = nip05;
            return this;
        }

        /**
         * Sets the Lightning address.
         *
         * @param lud16 the Lightning address
         * @return this builder
         */
        public Builder lud16(String lud16) {
            this.lud16 = lud16;
            return this;
        }

        /**
         * Sets the banner image URL.
         *
         * @param banner the banner URL
         * @return this builder
         */
        public Builder banner(String banner) {
            this.banner = banner;
            return this;
        }

        /**
         * Sets the website URL.
         *
         * @param website the website URL
         * @return this builder
         */
        public Builder website(String website) {
            this.website = website;
            return this;
        }

        /**
         * Builds the ProfileMetadata instance.
         *
         * @return new ProfileMetadata instance
         */
        public ProfileMetadata build() {
            // No validation or trimming happens here; unset fields stay null.
            return new ProfileMetadata(name, about, picture, nip05, lud16, banner, website);
        }
    }
}
