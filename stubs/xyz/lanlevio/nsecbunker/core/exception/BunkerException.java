/*
 * Stand-in: part of the replacement for the nsecBunker admin client library, which cannot be had
 * here. See README.md ("stubs/").
 */
package xyz.lanlevio.nsecbunker.core.exception;

/**
 * Failure reported by the bunker or its client.
 */
public class BunkerException extends RuntimeException {

    public BunkerException(String message) {
        super(message);
    }
}
