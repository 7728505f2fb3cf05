package xyz.lanlevio.identity.cli;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the CLI as the program joins it, through {@link IdentityCliConfiguration#commandLine()},
 * on a temporary storage directory and stand-in bunker folder, with piped input.
 */
public abstract class CliTestSupport {

    /** A well-formed bunker public key for the stand-in bunker. */
    protected static final String BUNKER_PUBKEY = "b".repeat(64);

    @TempDir
    protected Path tempDir;

    /** Standard output of the last run. */
    protected String out;
    /** Standard error of the last run. */
    protected String err;

    @BeforeEach
    void useTemporaryBunker() {
        // All runs in one test share this folder, so keys, policies and tokens made by one command
        // are seen by the next.
        System.setProperty("nsecbunker.stub.dir", tempDir.resolve("stub").toString());
    }

    /** The storage directory every run uses. */
    protected Path storageDir() {
        return tempDir.resolve("identities");
    }

    /**
     * Runs one command with the given standard input; --storage-dir is appended.
     *
     * @return the exit code
     */
    protected int runWithInput(String input, String... args) {
        // copyOf leaves the added slot null until the next line fills it, so --storage-dir is
        // always the last argument.
        String[] fullArgs = Arrays.copyOf(args, args.length + 1);
        fullArgs[args.length] = "--storage-dir=" + storageDir();
        return execute(input, fullArgs);
    }

    /** Runs a command that has no --storage-dir option (profile, merchant). */
    protected int runWithoutStorageDir(String... args) {
        return execute("", args);
    }

    /**
     * Swaps the process-wide standard streams for one command and restores them in finally, even
     * if it throws. out and err are captured there too, so a failed run still leaves its output.
     * Because the streams are global, these tests cannot run in parallel.
     */
    private int execute(String input, String[] args) {
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        // An empty input gives any prompt an immediate end of input.
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(outBytes, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(errBytes, true, StandardCharsets.UTF_8));
        // A new configuration for every command, closed right after, so nothing stays open between
        // runs.
        try (IdentityCliConfiguration configuration = new IdentityCliConfiguration(storageDir().toString())) {
            return configuration.commandLine().execute(args);
        } finally {
            System.setIn(oldIn);
            System.setOut(oldOut);
            System.setErr(oldErr);
            out = outBytes.toString(StandardCharsets.UTF_8);
            err = errBytes.toString(StandardCharsets.UTF_8);
        }
    }

    /** Runs one command with no input. */
    protected int run(String... args) {
        return runWithInput("", args);
    }

    /** Configures the stand-in bunker on a local relay address. */
    protected void configureBunker() {
        // The exit code is not checked; tests see a failed configure through later commands.
        run("bunker", "configure", "--bunker-pubkey", BUNKER_PUBKEY, "--relay", "ws://localhost:7447",
            "--generate-client-key");
    }

    /**
     * Creates a key in the stand-in bunker.
     *
     * @return its hex public key
     */
    protected String createBunkerKey(String name) {
        run("bunker", "create", name);
        // Returns the whole output unchanged if create printed no Hex line.
        return out.replaceAll("(?s).*Hex:\\s+([0-9a-f]{64}).*", "$1");
    }
}
