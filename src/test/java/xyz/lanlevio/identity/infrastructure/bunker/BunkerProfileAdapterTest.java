/*
 * Writes profile and merchant data for key 'shop' through BunkerProfileAdapter and checks that
 * reading it back gives an equal object. Setup creates the key directly on the manager, then hands
 * the adapter a supplier that connects the manager and returns its admin client, or null if there
 * is none. tearDown closes the manager after each test.
 */
package xyz.lanlevio.identity.infrastructure.bunker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.lanlevio.identity.domain.MerchantProfile;
import xyz.lanlevio.identity.domain.PaymentMethod;
import xyz.lanlevio.identity.domain.ProfileMetadata;

/** Round-trips profiles and merchant profiles through the adapter and the stand-in bunker. */
class BunkerProfileAdapterTest {

    @TempDir
    Path stubDir;

    private BunkerConnectionManager manager;
    private BunkerProfileAdapter adapter;
    private String hex;

    @BeforeEach
    void setUp() {
        // Set before the manager is built, so keys and profiles land in this test's directory.
        System.setProperty("nsecbunker.stub.dir", stubDir.toString());
        manager = new BunkerConnectionManager("b".repeat(64), "c".repeat(64), List.of("ws://localhost:7447"));
        // The created key's ID is the hex value the adapter methods take.
        hex = manager.createKey("shop", null).join().getId();
        // The supplier joins connect on every call, so each time it returns, the manager has
        // finished connecting.
        adapter = new BunkerProfileAdapter(() -> {
            manager.connect().join();
            return manager.getAdminClient().orElse(null);
        });
    }

    @AfterEach
    void tearDown() {
        manager.close();
    }

    @Test
    void profileKeepsAllSevenFields() {
        // The about text contains double quotes, which must come back unchanged. All seven fields
        // are set, so equality covers each one.
        ProfileMetadata profile = new ProfileMetadata("Shop", "Fresh \"bread\"", "https://p", "shop@x.org",
            "shop@ln.org", "https://b", "https://w");
        adapter.updateProfile(hex, profile).join();
        assertEquals(profile, adapter.getProfile(hex).join().orElseThrow());
    }

    @Test
    void merchantProfileRoundTripDisableAndDelete() {
        MerchantProfile merchant = new MerchantProfile(true, List.of("bakery", "cafe"), "Bread", "Main St 1",
            "Mon-Fri 8-18", EnumSet.of(PaymentMethod.LIGHTNING, PaymentMethod.CASH));
        adapter.setMerchantProfile(hex, merchant).join();
        assertEquals(merchant, adapter.getMerchantProfile(hex).join().orElseThrow());

        adapter.disableMerchant(hex).join();
        // disable changes only the active flag: the stored profile equals the original with active
        // set to false.
        assertEquals(merchant.withActive(false), adapter.getMerchantProfile(hex).join().orElseThrow());

        adapter.deleteMerchantProfile(hex).join();
        assertTrue(adapter.getMerchantProfile(hex).join().isEmpty());
        // With no merchant profile left, disable fails, and the failure surfaces from join as a
        // CompletionException.
        assertThrows(CompletionException.class, () -> adapter.disableMerchant(hex).join());
    }
}
