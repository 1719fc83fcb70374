/*
 * A map that holds at most a fixed number of entries and drops the least recently used one when a
 * new entry would exceed it.
 */
package com.jalvaren.core;

import java.util.LinkedHashMap;
import java.util.Map;

/** Access-ordered map capped at a capacity. */
public class BoundedLruMap<K, V> extends LinkedHashMap<K, V> {
    private final int capacity;

    public BoundedLruMap(int capacity) {
        super(16, 0.75f, true);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > capacity;
    }
}
