/*
 * Checks getKey against a manager whose bunker state sits in a fresh temporary directory. An
 * unknown name must give an empty Optional. A key made by createKey must be found again with the
 * same public key.
 */
package xyz.lanlevio.identity.infrastructure.bunker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.lanlevio.identity.domain.BunkerIdentity;

/** Checks how the connection manager maps the bunker's answers for key lookups. */
class BunkerConnectionManagerTest {

    @TempDir
    Path stubDir;

    @Test
    void getKeyIsEmptyForAnUnknownKeyAndFindsACreatedOne() {
        // Points the manager at this test's directory, so the bunker starts with no keys.
        System.setProperty("nsecbunker.stub.dir", stubDir.toString());
        try (BunkerConnectionManager manager =
                 new BunkerConnectionManager("b".repeat(64), "1".repeat(64), List.of("ws://localhost:7447"))) {
            // An unknown name completes normally with an empty Optional rather than failing.
            assertTrue(manager.getKey("missing").join().isEmpty());

            BunkerIdentity created = manager.createKey("shop", null).join();
            BunkerIdentity found = manager.getKey("shop").join().orElseThrow();
            // Comparing public keys ties the lookup result to the key just created.
            assertEquals(created.getPublicKey(), found.getPublicKey());
        }
    }
}
