/*
 * Stand-in: part of the replacement for the nsecBunker admin client library, which cannot be had
 * here. See README.md ("stubs/"). This class plays the bunker's storage and its relays: one JSON
 * file per bunker public key.
 */
package xyz.lanlevio.nsecbunker.admin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import xyz.lanlevio.nsecbunker.core.model.BunkerEvent;
import xyz.lanlevio.nsecbunker.core.model.BunkerPolicy;
import xyz.lanlevio.nsecbunker.core.model.BunkerToken;

/**
 * The state of one stand-in bunker, read from and written back to its JSON file.
 */
final class BunkerStore {

    private static final ObjectMapper MAPPER = new ObjectMapper()
        .enable(SerializationFeature.INDENT_OUTPUT)
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final Path file;

    BunkerStore(Path file) {
        this.file = file;
    }

    /**
     * Everything the bunker holds.
     */
    static final class State {
        public List<StoredKey> keys = new ArrayList<>();
        public List<BunkerPolicy> policies = new ArrayList<>();
        public List<BunkerToken> tokens = new ArrayList<>();
        public List<BunkerEvent> events = new ArrayList<>();
    }

    /**
     * A held key with its private part and passphrase check.
     */
    static final class StoredKey {
        public String name;
        public String privateKeyHex;
        public String pubkeyHex;
        public String passphraseSalt;
        public String passphraseHash;
        public boolean locked;
        public String description;
    }

    /**
     * Reads the state.
     */
    synchronized <T> T read(Function<State, T> reader) {
        return reader.apply(load());
    }

    /**
     * Changes the state and writes it back; nothing is written if the change throws.
     */
    synchronized <T> T update(Function<State, T> change) {
        State state = load();
        T result = change.apply(state);
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            MAPPER.writeValue(temp.toFile(), state);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write bunker state " + file, e);
        }
        return result;
    }

    private State load() {
        if (!Files.exists(file)) {
            return new State();
        }
        try {
            return MAPPER.readValue(file.toFile(), State.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read bunker state " + file, e);
        }
    }
}
