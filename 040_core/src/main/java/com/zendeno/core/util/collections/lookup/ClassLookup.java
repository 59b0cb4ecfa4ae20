package com.zendeno.core.util.collections.lookup;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

/**
 * Values (class records, names, nodes) by their long id; get returns null for an unknown id.
 * ClassMap is the hash map that implements it.
 */
public interface ClassLookup<V> extends Long2ObjectMap<V> {

    default V lookup(long id) {
        return get(id);
    }

    default V find(long id) {
        return get(id);
    }

    default V findClass(long id) {
        return get(id);
    }
}
