/*
 * One shared dictionary, MESSAGE, backed by a ConcurrentHashMap, maps hashes to texts; get returns
 * null for an unknown hash.
 */
package valvadex.agent.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The agent's dictionary from hash to text, so that steps carry only the hash.
 */
public class DataTextAgent {
    public static final DataTextAgent MESSAGE = new DataTextAgent();

    private final Map<Integer, String> texts = new ConcurrentHashMap<>();

    public void add(int hash, String text) {
        // The first text stored for a hash stays; a later, different text with the same hash is
        // ignored.
        texts.putIfAbsent(hash, text);
    }

    public String get(int hash) {
        return texts.get(hash);
    }
}
