package org.beldelin.common.collection;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * A sorted map of lists: putValue appends a value to its key's list, and allValues gives the
 * values in key order, each list in its order of insertion.
 */
public class TreeMapList<K, V> extends TreeMap<K, List<V>> {

    public void putValue(K key, V value) {
        // Keys need a natural order. With natural order, a null key throws.
        computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    public List<V> allValues() {
        // This builds a new unmodifiable list, so later putValue calls don't show in it.
        return values().stream().flatMap(List::stream).toList();
    }
}
