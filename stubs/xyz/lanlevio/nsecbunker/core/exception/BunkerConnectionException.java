/*
 * Stand-in: part of the replacement for the nsecBunker admin client library, which cannot be had
 * here. See README.md ("stubs/").
 */
package xyz.lanlevio.nsecbunker.core.exception;

/**
 * The client could not connect, or is not connected.
 */
public class BunkerConnectionException extends BunkerException {

    public BunkerConnectionException(String message) {
        super(message);
    }
}
