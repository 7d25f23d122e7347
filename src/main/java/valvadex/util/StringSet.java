/*
 * Parses a comma-separated setting once into a HashSet for exact lookups.
 */
package valvadex.util;

import java.util.HashSet;
import java.util.Set;

/**
 * The keys of a comma-separated setting.
 */
public class StringSet {
    private final Set<String> keys = new HashSet<>();

    public StringSet(String commaSeparated) {
        // " a, ,b " gives {a, b}; an empty setting splits into one blank entry and so gives an
        // empty set.
        for (String key : commaSeparated.split(",")) {
            if (!key.isBlank()) {
                keys.add(key.trim());
            }
        }
    }

    public boolean hasKey(String key) {
        // The match is exact and case-sensitive.
        return keys.contains(key);
    }
}
