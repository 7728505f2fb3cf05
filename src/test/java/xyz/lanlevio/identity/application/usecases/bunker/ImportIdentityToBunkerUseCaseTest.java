/*
 * Tests ImportIdentityToBunkerUseCase against a BunkerConnectionManager whose bunker state lives
 * in a per-test temporary folder, set through the nsecbunker.stub.dir system property. The
 * before-each hook connects the manager and the after-each hook closes it. The first test pairs
 * the use case with a file-backed IdentityMetadataStore. The second uses an inline repository
 * whose save always fails, then asks the manager whether the key is still there.
 */
package xyz.lanlevio.identity.application.usecases.bunker;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerConnectionManager;
import xyz.lanlevio.identity.infrastructure.crypto.KeyGenerator;
import xyz.lanlevio.identity.storage.file.IdentityMetadataStore;

/** Checks the import rejections and the bunker rollback when the local save fails. */
class ImportIdentityToBunkerUseCaseTest {

    @TempDir
    Path dir;

    private BunkerConnectionManager manager;

    @BeforeEach
    void connect() {
        // The property is set before the manager is built and connected, so each test's bunker
        // keys stay under its own temporary directory.
        System.setProperty("nsecbunker.stub.dir", dir.resolve("stub").toString());
        manager = new BunkerConnectionManager("b".repeat(64), "1".repeat(64), List.of("ws://localhost:7447"));
        // join blocks until the connection completes, so every test starts with a connected
        // manager.
        manager.connect().join();
    }

    @AfterEach
    void close() {
        manager.close();
    }

    private static String newNsec() {
        return KeyGenerator.generateKeyPair().privateKey().toBech32String();
    }

    /**
     * Asynchronous failures surface from join wrapped in CompletionException. The helper unwraps
     * one level and requires an IdentityException, so any other cause fails the test, such as a
     * raw IllegalStateException from the repository.
     */
    private static void assertFailsWithIdentityException(CompletableFuture<?> future) {
        CompletionException e = assertThrows(CompletionException.class, future::join);
        assertInstanceOf(IdentityException.class, e.getCause());
    }

    @Test
    void rejectsBadFormatTakenNameAndAKeyTheBunkerAlreadyHolds() throws Exception {
        ImportIdentityToBunkerUseCase useCase =
            new ImportIdentityToBunkerUseCase(manager, new IdentityMetadataStore(dir.resolve("ids")));
        String nsec = newNsec();
        // Registers 'first' with this key, so each of the next three calls collides with one rule.
        useCase.execute("first", nsec).join();

        // A string with the nsec1 prefix that is not a valid key is refused.
        assertFailsWithIdentityException(useCase.execute("bad", "nsec1notakey"));
        // Names clash regardless of case: 'FIRST' is refused even with a fresh key.
        assertFailsWithIdentityException(useCase.execute("FIRST", newNsec()));
        // A new name with a key that was already imported is refused.
        assertFailsWithIdentityException(useCase.execute("second", nsec));
    }

    @Test
    void deletesTheKeyFromTheBunkerWhenTheLocalSaveFails() {
        // Reports every name as free, so the import gets past the name check and reaches save,
        // which always fails.
        BunkerIdentityRepository failingRepository = new BunkerIdentityRepository() {
            @Override
            public CompletableFuture<Boolean> existsByKeyName(String keyName) {
                return CompletableFuture.completedFuture(false);
            }

            @Override
            public CompletableFuture<Void> save(BunkerIdentity identity) {
                return CompletableFuture.failedFuture(new IllegalStateException("disk full"));
            }
        };

        assertFailsWithIdentityException(
            new ImportIdentityToBunkerUseCase(manager, failingRepository).execute("orphan", newNsec()));
        // An empty lookup shows the key that was put into the bunker was removed again after the
        // local save failed.
        assertTrue(manager.getKey("orphan").join().isEmpty());
    }
}
