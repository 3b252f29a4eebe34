package org.beldelin.common.collection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A map of lists: putValue appends a value to its key's list.
 */
public class HashMapList<K, V> extends HashMap<K, List<V>> {

    public void putValue(K key, V value) {
        // The list is made with its key's first value, so putValue never leaves a key with an
        // empty list.
        computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    // Toutes les valeurs de toutes les listes
    public List<V> allValues() {
        // The result is unmodifiable, in HashMap's unspecified key order.
        return values().stream().flatMap(List::stream).toList();
    }
}
