/*
 * Each call to mapOf returns a new HashMap holding one entry; null keys and values are accepted.
 */
package util;

import java.util.HashMap;

/**
 * Builds small mutable maps.
 */
public final class KeyValueMapFactory {
    private KeyValueMapFactory() {
    }

    public static <K, V> HashMap<K, V> mapOf(K key, V value) {
        HashMap<K, V> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
