/*
 * Acts as picocli's object factory for the identity CLI and wires each command to the use case or
 * port that its constructor asks for. create() probes the target class for single-argument
 * constructors in a fixed order: use cases first, then raw ports. When none match, it hands the
 * class to picocli's default factory. Every dependency is built lazily and cached in a field, so
 * all commands created by one instance share one BunkerConnectionManager. That manager is built
 * from bunker.properties in the storage directory and released by close().
 */
package xyz.lanlevio.identity.cli;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Supplier;

import picocli.CommandLine;

import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.api.ports.ProfilePort;
import xyz.lanlevio.identity.api.ports.TokenPort;
import xyz.lanlevio.identity.application.usecases.policy.AttachPolicyToKeyUseCase;
import xyz.lanlevio.identity.application.usecases.policy.CreatePolicyUseCase;
import xyz.lanlevio.identity.application.usecases.policy.DeletePolicyUseCase;
import xyz.lanlevio.identity.application.usecases.policy.ListPoliciesUseCase;
import xyz.lanlevio.identity.application.usecases.policy.UpdatePolicyUseCase;
import xyz.lanlevio.identity.application.usecases.token.CreateAccessTokenUseCase;
import xyz.lanlevio.identity.application.usecases.token.GetTokenStatsUseCase;
import xyz.lanlevio.identity.application.usecases.token.ListAccessTokensUseCase;
import xyz.lanlevio.identity.application.usecases.token.RevokeAccessTokenUseCase;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerConnectionManager;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerPolicyAdapter;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerProfileAdapter;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerTokenAdapter;
import xyz.lanlevio.nsecbunker.admin.NsecBunkerAdminClient;

/**
 * Lightweight wiring for the identity CLI.
 *
 * <p>This configuration builds the necessary adapters and use cases from real implementations.
 * It uses {@link BunkerConnectionManager} for bunker operations.
 */
public class IdentityCliConfiguration implements CommandLine.IFactory, AutoCloseable {

    /**
     * Read from the storage directory; it must hold bunker.pubkey and bunker.client.key, and may
     * hold a comma-separated bunker.relays list.
     */
    private static final String CONFIG_FILE_NAME = "bunker.properties";
    /**
     * Resolved once, when the class loads, from the JVM's user.home property; used only when
     * IDENTITY_STORAGE_DIR is unset or blank.
     */
    private static final String DEFAULT_STORAGE_DIR =
        System.getProperty("user.home") + "/.cashu/identities";

    /**
     * Builds classes with none of the injectable constructors, and commands whose bunker
     * dependency could not be built.
     */
    private final CommandLine.IFactory defaultFactory = CommandLine.defaultFactory();
    private final String storageDir;

    // Lazy-initialized components
    private BunkerConnectionManager connectionManager;
    /**
     * Cached so that the policy, token and profile adapters all receive the same supplier, and
     * through it the same connection manager.
     */
    private Supplier<NsecBunkerAdminClient> adminClientSupplier;
    /**
     * Each port adapter is built on first request and then reused by every command and use case
     * that needs it; none is ever reset.
     */
    private PolicyPort policyPort;
    private TokenPort tokenPort;
    private ProfilePort profilePort;

    // Use case instances
    private CreatePolicyUseCase createPolicyUseCase;
    /**
     * Like the other use case fields, this is filled by its ensure method on first use and reused
     * afterwards.
     */
    private UpdatePolicyUseCase updatePolicyUseCase;
    private DeletePolicyUseCase deletePolicyUseCase;
    private ListPoliciesUseCase listPoliciesUseCase;
    private AttachPolicyToKeyUseCase attachPolicyToKeyUseCase;
    private CreateAccessTokenUseCase createAccessTokenUseCase;
    private RevokeAccessTokenUseCase revokeAccessTokenUseCase;
    private ListAccessTokensUseCase listAccessTokensUseCase;
    private GetTokenStatsUseCase getTokenStatsUseCase;

    /**
     * Creates a configuration with the specified storage directory.
     *
     * @param storageDir the directory for identity storage
     */
    public IdentityCliConfiguration(String storageDir) {
        // Only null is rejected; the directory is not checked here, so a wrong path shows up later
        // as a missing bunker.properties.
        this.storageDir = Objects.requireNonNull(storageDir, "Storage directory cannot be null");
    }

    /**
     * Creates a configuration with defaults, checking environment for storage directory.
     *
     * @return a new configuration instance
     */
    public static IdentityCliConfiguration fromDefaults() {
        // Environment override for the storage directory; a blank value is treated the same as an
        // unset one.
        String dir = System.getenv("IDENTITY_STORAGE_DIR");
        if (dir == null || dir.isBlank()) {
            dir = DEFAULT_STORAGE_DIR;
        }
        return new IdentityCliConfiguration(dir);
    }

    /**
     * Creates the command line instance with this configuration as the factory.
     *
     * @return configured command line instance
     */
    public CommandLine commandLine() {
        // IdentityMain is the root command and this instance is its factory, so every subcommand
        // picocli instantiates goes through create().
        CommandLine cmd = new CommandLine(new IdentityMain(), this);
        // An exception thrown while a command runs is printed as one "Error:" line on that
        // command's error stream, without a stack trace, and the command returns exit code 2.
        cmd.setExecutionExceptionHandler((ex, commandLine, parseResult) -> {
            commandLine.getErr().println("Error: " + ex.getMessage());
            return 2;
        });
        return cmd;
    }

    @Override
    public <K> K create(Class<K> targetClass) throws Exception {
        // picocli builds every subcommand up front, so a bunker that is not configured must not
        // stop the other commands: those that need it get their no-arg constructor and report it.
        try {
            // Only IllegalStateException triggers the fallback; reflection failures, such as a
            // constructor that throws, propagate to picocli.
            return createWithDependencies(targetClass);
        } catch (IllegalStateException e) {
            return defaultFactory.create(targetClass);
        }
    }

    /**
     * Returns on the first match, so a command declaring several of these constructors gets the
     * one listed earliest. Building the argument calls the matching ensure method, which throws
     * IllegalStateException when it needs the connection manager and the bunker is not configured.
     */
    private <K> K createWithDependencies(Class<K> targetClass) throws Exception {
        // Check for use case commands that need constructor injection
        if (hasConstructor(targetClass, CreatePolicyUseCase.class)) {
            return targetClass.getDeclaredConstructor(CreatePolicyUseCase.class)
                .newInstance(ensureCreatePolicyUseCase());
        }
        if (hasConstructor(targetClass, UpdatePolicyUseCase.class)) {
            return targetClass.getDeclaredConstructor(UpdatePolicyUseCase.class)
                .newInstance(ensureUpdatePolicyUseCase());
        }
        if (hasConstructor(targetClass, DeletePolicyUseCase.class)) {
            return targetClass.getDeclaredConstructor(DeletePolicyUseCase.class)
                .newInstance(ensureDeletePolicyUseCase());
        }
        if (hasConstructor(targetClass, ListPoliciesUseCase.class)) {
            return targetClass.getDeclaredConstructor(ListPoliciesUseCase.class)
                .newInstance(ensureListPoliciesUseCase());
        }
        if (hasConstructor(targetClass, AttachPolicyToKeyUseCase.class)) {
            return targetClass.getDeclaredConstructor(AttachPolicyToKeyUseCase.class)
                .newInstance(ensureAttachPolicyToKeyUseCase());
        }
        if (hasConstructor(targetClass, CreateAccessTokenUseCase.class)) {
            return targetClass.getDeclaredConstructor(CreateAccessTokenUseCase.class)
                .newInstance(ensureCreateAccessTokenUseCase());
        }
        if (hasConstructor(targetClass, RevokeAccessTokenUseCase.class)) {
            return targetClass.getDeclaredConstructor(RevokeAccessTokenUseCase.class)
                .newInstance(ensureRevokeAccessTokenUseCase());
        }
        if (hasConstructor(targetClass, ListAccessTokensUseCase.class)) {
            return targetClass.getDeclaredConstructor(ListAccessTokensUseCase.class)
                .newInstance(ensureListAccessTokensUseCase());
        }
        if (hasConstructor(targetClass, GetTokenStatsUseCase.class)) {
            return targetClass.getDeclaredConstructor(GetTokenStatsUseCase.class)
                .newInstance(ensureGetTokenStatsUseCase());
        }

        // Check for ports needed by some commands
        if (hasConstructor(targetClass, PolicyPort.class)) {
            // Raw ports are probed only after every use case type; a command taking a port
            // directly still gets the shared cached adapter.
            return targetClass.getDeclaredConstructor(PolicyPort.class)
                .newInstance(ensurePolicyPort());
        }
        if (hasConstructor(targetClass, TokenPort.class)) {
            return targetClass.getDeclaredConstructor(TokenPort.class)
                .newInstance(ensureTokenPort());
        }
        if (hasConstructor(targetClass, ProfilePort.class)) {
            return targetClass.getDeclaredConstructor(ProfilePort.class)
                .newInstance(ensureProfilePort());
        }
        if (hasConstructor(targetClass, BunkerConnectionPort.class)) {
            // The cached connection manager itself is passed to a constructor declared with
            // BunkerConnectionPort.
            return targetClass.getDeclaredConstructor(BunkerConnectionPort.class)
                .newInstance(ensureConnectionManager());
        }

        // Delegate to default factory for other types (getters, simple commands)
        return defaultFactory.create(targetClass);
    }

    // === Integration with real BunkerConnectionManager ===

    /**
     * Ensures the connection manager is initialized and returns it.
     * Uses stored bunker configuration for connection.
     */
    private BunkerConnectionManager ensureConnectionManager() {
        // The manager is only constructed here, at most once per configuration; it is not
        // connected here, because connecting happens inside the admin client supplier.
        if (connectionManager == null) {
            BunkerConfig config = loadBunkerConfig();
            // A missing or unusable bunker.properties surfaces here as IllegalStateException,
            // and create() then falls back to the command's no-arg constructor.
            if (config == null) {
                throw new IllegalStateException(
                    "Bunker not configured. Run 'identity bunker configure' first to set up bunker connection.");
            }
            connectionManager = new BunkerConnectionManager(
                config.bunkerPubkey(),
                config.adminPrivateKey(),
                config.relays()
            );
        }
        return connectionManager;
    }

    /**
     * Loads bunker configuration from storage.
     * Returns null if the file is missing, incomplete or unreadable.
     */
    private BunkerConfig loadBunkerConfig() {
        // Any exception while resolving, reading or parsing the file is swallowed and becomes
        // null, which ensureConnectionManager reports as "not configured".
        try {
            Path configFile = Paths.get(storageDir).resolve(CONFIG_FILE_NAME);
            if (!Files.exists(configFile)) {
                return null;
            }
            Properties config = new Properties();
            try (BufferedReader reader = Files.newBufferedReader(configFile)) {
                config.load(reader);
            }
            String bunkerPubkey = config.getProperty("bunker.pubkey");
            String adminPrivateKey = config.getProperty("bunker.client.key");
            // Defaults to an empty string, so the split below yields no relays instead of failing
            // on null.
            String relaysStr = config.getProperty("bunker.relays", "");

            // Both bunker.pubkey and bunker.client.key are required. If either is missing or blank,
            // it counts as unconfigured, not as a partial configuration.
            if (bunkerPubkey == null || bunkerPubkey.isBlank() ||
                adminPrivateKey == null || adminPrivateKey.isBlank()) {
                return null;
            }

            // Splits on commas, trims each entry and drops empty ones. For example, " r1 , ,r2"
            // becomes [r1, r2], and a value made only of commas becomes an empty list.
            List<String> relays = Arrays.stream(relaysStr.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList();

            if (relays.isEmpty()) {
                // When no usable relay entries remain, a single built-in default relay is used, so
                // the manager is never given an empty relay list.
                relays = List.of("wss://relay.nsec.app");
            }

            return new BunkerConfig(bunkerPubkey, adminPrivateKey, relays);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Bunker configuration record.
     */
    private record BunkerConfig(
        String bunkerPubkey,
        String adminPrivateKey,
        List<String> relays
    ) {}

    /**
     * getAdminClientSupplier reads no configuration and opens no connection. That work happens
     * each time the supplier is invoked.
     */
    private PolicyPort ensurePolicyPort() {
        if (policyPort == null) {
            policyPort = new BunkerPolicyAdapter(getAdminClientSupplier());
        }
        return policyPort;
    }

    private TokenPort ensureTokenPort() {
        if (tokenPort == null) {
            tokenPort = new BunkerTokenAdapter(getAdminClientSupplier());
        }
        return tokenPort;
    }

    private ProfilePort ensureProfilePort() {
        if (profilePort == null) {
            profilePort = new BunkerProfileAdapter(getAdminClientSupplier());
        }
        return profilePort;
    }

    // Policy use cases
    private CreatePolicyUseCase ensureCreatePolicyUseCase() {
        if (createPolicyUseCase == null) {
            createPolicyUseCase = new CreatePolicyUseCase(ensurePolicyPort());
        }
        return createPolicyUseCase;
    }

    private UpdatePolicyUseCase ensureUpdatePolicyUseCase() {
        if (updatePolicyUseCase == null) {
            updatePolicyUseCase = new UpdatePolicyUseCase(ensurePolicyPort());
        }
        return updatePolicyUseCase;
    }

    private DeletePolicyUseCase ensureDeletePolicyUseCase() {
        if (deletePolicyUseCase == null) {
            deletePolicyUseCase = new DeletePolicyUseCase(ensurePolicyPort());
        }
        return deletePolicyUseCase;
    }

    private ListPoliciesUseCase ensureListPoliciesUseCase() {
        if (listPoliciesUseCase == null) {
            listPoliciesUseCase = new ListPoliciesUseCase(ensurePolicyPort());
        }
        return listPoliciesUseCase;
    }

    private AttachPolicyToKeyUseCase ensureAttachPolicyToKeyUseCase() {
        if (attachPolicyToKeyUseCase == null) {
            // This use case takes the connection manager directly. Building it therefore loads
            // bunker.properties at once, and an unusable file throws the IllegalStateException
            // that makes create() fall back.
            attachPolicyToKeyUseCase = new AttachPolicyToKeyUseCase(
                ensurePolicyPort(),
                ensureConnectionManager());
        }
        return attachPolicyToKeyUseCase;
    }

    // Token use cases
    private CreateAccessTokenUseCase ensureCreateAccessTokenUseCase() {
        if (createAccessTokenUseCase == null) {
            // Needs the token port, the connection manager and the policy port. The connection
            // manager call is the step that fails early when the bunker is unconfigured.
            createAccessTokenUseCase = new CreateAccessTokenUseCase(
                ensureTokenPort(),
                ensureConnectionManager(),
                ensurePolicyPort());
        }
        return createAccessTokenUseCase;
    }

    private RevokeAccessTokenUseCase ensureRevokeAccessTokenUseCase() {
        if (revokeAccessTokenUseCase == null) {
            revokeAccessTokenUseCase = new RevokeAccessTokenUseCase(ensureTokenPort());
        }
        return revokeAccessTokenUseCase;
    }

    private ListAccessTokensUseCase ensureListAccessTokensUseCase() {
        if (listAccessTokensUseCase == null) {
            listAccessTokensUseCase = new ListAccessTokensUseCase(ensureTokenPort());
        }
        return listAccessTokensUseCase;
    }

    private GetTokenStatsUseCase ensureGetTokenStatsUseCase() {
        if (getTokenStatsUseCase == null) {
            getTokenStatsUseCase = new GetTokenStatsUseCase(ensureTokenPort());
        }
        return getTokenStatsUseCase;
    }

    /**
     * Returns a supplier for the admin client.
     * The supplier connects the manager if it is not yet connected and yields null on failure.
     */
    private Supplier<NsecBunkerAdminClient> getAdminClientSupplier() {
        if (adminClientSupplier == null) {
            // Every call checks the connection state and may block on connect().join() until
            // connecting finishes. Any failure, including an unconfigured bunker or a failed
            // connect, yields null instead of an exception, so callers of the supplier must handle
            // a null client.
            adminClientSupplier = () -> {
                try {
                    BunkerConnectionManager manager = ensureConnectionManager();
                    if (!manager.isConnected()) {
                        manager.connect().join();
                    }
                    // An empty admin client after connecting also maps to null.
                    return manager.getAdminClient().orElse(null);
                } catch (Exception e) {
                    return null;
                }
            };
        }
        return adminClientSupplier;
    }

    private NsecBunkerAdminClient getAdminClient() {
        // Uses the same cached supplier, so it shares the supplier's blocking connect and its
        // null-on-failure result.
        Supplier<NsecBunkerAdminClient> supplier = getAdminClientSupplier();
        return supplier != null ? supplier.get() : null;
    }

    // === Helper methods ===

    private <T> boolean hasConstructor(Class<?> targetClass, Class<T> paramType) {
        try {
            // Matches only the exact parameter type; a constructor that takes a supertype, or more
            // than one parameter, is not found.
            targetClass.getDeclaredConstructor(paramType);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public String getStorageDir() {
        return storageDir;
    }

    @Override
    public void close() {
        // Only a manager that was actually created is closed; if no command touched the bunker,
        // there is nothing to release.
        if (connectionManager != null) {
            connectionManager.close();
        }
    }
}
