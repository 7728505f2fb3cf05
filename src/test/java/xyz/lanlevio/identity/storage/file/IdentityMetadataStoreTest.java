/*
 * Tests IdentityMetadataStore against the temporary folder JUnit injects. Each test builds its own
 * store over that folder, saves metadata records, and then checks one of three behaviours:
 * switching the default identity, looking up a name, or saving a bunker identity under its key.
 */
package xyz.lanlevio.identity.storage.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.lanlevio.identity.api.exceptions.IdentityStorageException;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.PublicKey;

/** Checks the identity metadata rules: one default, name lookup, bunker identities. */
class IdentityMetadataStoreTest {

    @TempDir
    Path dir;

    /**
     * The public key is "npub-" plus the id, so each record's key differs whenever its id does.
     */
    private IdentityMetadata identity(String id, String name, boolean isDefault) {
        return new IdentityMetadata(id, name, "npub-" + id, Instant.now(), isDefault);
    }

    @Test
    void setDefaultLeavesExactlyOneDefault() throws Exception {
        IdentityMetadataStore store = new IdentityMetadataStore(dir);
        store.save(identity("a", "alice", true));
        store.save(identity("b", "bob", false));

        store.setDefault("b");
        assertEquals("b", store.getDefault().getIdentityId());
        // Counting defaults shows that "a" was cleared and not merely that "b" was set.
        assertEquals(1, store.listAll().stream().filter(IdentityMetadata::isDefault).count());

        // A failed setDefault must leave the earlier default in place, so the check after it
        // expects "b" again.
        assertThrows(IdentityStorageException.class, () -> store.setDefault("unknown"));
        assertEquals("b", store.getDefault().getIdentityId());
    }

    @Test
    void existsByKeyNameIgnoresCaseAndSurroundingWhitespace() throws Exception {
        IdentityMetadataStore store = new IdentityMetadataStore(dir);
        store.save(identity("a", "Alice", false));
        // The query "  aLiCe " matches the stored "Alice" only if the store trims it and ignores
        // case. join waits on the returned future.
        assertTrue(store.existsByKeyName("  aLiCe ").join());
        assertFalse(store.existsByKeyName("bob").join());
    }

    @Test
    void savesBunkerIdentityUnderItsHexPublicKey() throws Exception {
        IdentityMetadataStore store = new IdentityMetadataStore(dir);
        PublicKey key = PublicKey.fromHex("f9308a019258c31049344f85f89d5229b531c845836f99b08601f113bce036f9");
        // save returns a future here, and join makes the write finish before load reads it back.
        // The key is the BIP-340 test vector used in KeyGeneratorTest.
        store.save(new BunkerIdentity("shop", key, List.of("ws://localhost:7447"), false, null)).join();

        // The record is loaded by its hex key, while getPublicKey holds the npub form of the same
        // key.
        IdentityMetadata saved = store.load(key.toHex());
        assertEquals("shop", saved.getName());
        assertEquals(key.toNpub(), saved.getPublicKey());
        assertFalse(saved.isDefault());
    }
}
