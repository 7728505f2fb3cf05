package xyz.lanlevio.identity.domain;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * An nsecBunker authorization policy: which NIP-46 methods, and optionally which event kinds,
 * a client may use with the keys the policy is attached to.
 */
public final class Policy {

    /**
     * The NIP-46 methods a policy can allow.
     */
    public static final Set<String> ALLOWED_METHODS = Set.of(
        "sign_event", "get_public_key", "nip04_encrypt", "nip04_decrypt", "nip44_encrypt", "nip44_decrypt");

    /**
     * Null until the bunker has stored the policy.
     */
    private final String id;
    private final String name;
    private final String description;
    private final List<String> allowedMethods;
    private final List<Integer> eventKinds;
    private final List<String> keyNames;

    /**
     * Creates a policy.
     *
     * @param id policy ID, or null before the bunker stores it
     * @param name policy name
     * @param description description, or null
     * @param allowedMethods allowed NIP-46 methods, at least one
     * @param eventKinds allowed event kinds, empty for any
     * @param keyNames names of the keys the policy is attached to
     * @throws IllegalArgumentException if the name is blank, no method is given, a method is
     *     unknown or a kind is negative
     */
    public Policy(String id, String name, String description, List<String> allowedMethods,
                  List<Integer> eventKinds, List<String> keyNames) {
        // These checks also run on policies read back from the bunker, so a stored policy that
        // breaks them fails to load.
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Policy name is required");
        }
        if (allowedMethods == null || allowedMethods.isEmpty()) {
            // The list is sorted because Set.of has no fixed iteration order.
            throw new IllegalArgumentException("At least one method is required. Allowed: "
                + String.join(", ", ALLOWED_METHODS.stream().sorted().toList()));
        }
        for (String method : allowedMethods) {
            if (!ALLOWED_METHODS.contains(method)) {
                throw new IllegalArgumentException("Unknown method: " + method + ". Allowed: "
                    + String.join(", ", ALLOWED_METHODS.stream().sorted().toList()));
            }
        }
        // The list is copied before it is checked, so later changes to the caller's list do not
        // bypass the checks. A null element throws NullPointerException.
        List<Integer> kinds = eventKinds != null ? List.copyOf(eventKinds) : List.of();
        for (int kind : kinds) {
            if (kind < 0) {
                throw new IllegalArgumentException("Event kind cannot be negative: " + kind);
            }
        }
        this.id = id;
        this.name = name;
        this.description = description;
        // Duplicates are dropped and first-seen order is kept, e.g. [sign_event, get_public_key,
        // sign_event] becomes [sign_event, get_public_key].
        this.allowedMethods = allowedMethods.stream().distinct().toList();
        this.eventKinds = kinds.stream().distinct().toList();
        this.keyNames = keyNames != null ? List.copyOf(keyNames) : List.of();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    public List<String> getAllowedMethods() {
        return allowedMethods;
    }

    public List<Integer> getEventKinds() {
        return eventKinds;
    }

    public List<String> getKeyNames() {
        return keyNames;
    }
}
