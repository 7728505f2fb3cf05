/*
 * Stand-in: part of the replacement for the nsecBunker admin client library, which cannot be had
 * here. See README.md ("stubs/").
 */
package xyz.lanlevio.nsecbunker.core.model;

import java.util.List;

/**
 * An authorization policy stored by the bunker.
 *
 * @param id generated ID
 * @param name policy name
 * @param description optional description
 * @param methods allowed NIP-46 methods
 * @param kinds allowed event kinds, empty for any
 * @param keyNames keys the policy is attached to
 */
public record BunkerPolicy(String id, String name, String description, List<String> methods,
                           List<Integer> kinds, List<String> keyNames) {
}
