package xyz.lanlevio.identity.infrastructure.bunker;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.nsecbunker.admin.NsecBunkerAdminClient;

/**
 * Shared access to the admin client for the bunker adapters.
 *
 * <p>The client comes from a supplier that connects on first use and yields null when the bunker
 * is not configured or cannot be reached; calls then fail with a clear message.
 */
class AdminClientAccess {

    private final Supplier<NsecBunkerAdminClient> clientSupplier;

    AdminClientAccess(Supplier<NsecBunkerAdminClient> clientSupplier) {
        this.clientSupplier = Objects.requireNonNull(clientSupplier, "Client supplier cannot be null");
    }

    /**
     * Runs an admin call with the connected client.
     *
     * @param call the call to run
     * @return the call's future, or a failed future when no client is available
     */
    <T> CompletableFuture<T> call(Function<NsecBunkerAdminClient, CompletableFuture<T>> call) {
        // The supplier is asked on every call, not once when the adapter is built.
        NsecBunkerAdminClient client = clientSupplier.get();
        if (client == null) {
            // The failure is returned in the future rather than thrown, so callers handle it like
            // a failed remote call.
            return CompletableFuture.failedFuture(new IdentityException(
                "Bunker not configured or unreachable. Run 'identity bunker configure' first"));
        }
        // An exception thrown by call itself, before it returns a future, reaches the caller
        // directly.
        return call.apply(client);
    }
}
