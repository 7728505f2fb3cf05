/*
 * Stand-in: part of the replacement for the nsecBunker admin client library, which cannot be had
 * here. See README.md ("stubs/").
 */
package xyz.lanlevio.nsecbunker.admin;

import xyz.lanlevio.nsecbunker.core.exception.BunkerException;

/**
 * The bunker refused an admin request (unknown key or policy, duplicate name, locked key).
 */
public class AdminException extends BunkerException {

    public AdminException(String message) {
        super(message);
    }
}
