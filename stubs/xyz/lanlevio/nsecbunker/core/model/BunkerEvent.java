/*
 * Stand-in: part of the replacement for the nsecBunker admin client library, which cannot be had
 * here. See README.md ("stubs/").
 */
package xyz.lanlevio.nsecbunker.core.model;

import java.util.List;

/**
 * A signed Nostr event (NIP-01).
 *
 * @param id hex SHA-256 of the serialized event
 * @param pubkey hex public key of the signer
 * @param createdAt Unix seconds
 * @param kind event kind
 * @param tags tags
 * @param content content
 * @param sig hex Schnorr signature of the ID
 */
public record BunkerEvent(String id, String pubkey, long createdAt, int kind, List<List<String>> tags,
                          String content, String sig) {
}
