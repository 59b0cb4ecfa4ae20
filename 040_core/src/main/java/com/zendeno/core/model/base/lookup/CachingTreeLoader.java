package com.zendeno.core.model.base.lookup;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

/**
 * Keeps every value put under its id, so later messages can refer to a value sent once.
 */
public class CachingTreeLoader<V> implements TreeLoader<V> {

    private final Int2ObjectOpenHashMap<V> cache = new Int2ObjectOpenHashMap<V>();

    public void put(int id, V value) {
        cache.put(id, value);
    }

    /**
     * Null for an id that was never put.
     */
    public V get(int id) {
        return cache.get(id);
    }
}
