package com.zendeno.core.model.base.lookup;

/**
 * Keeps the values read so far under the int ids a stream refers to them by, so later records can
 * be resolved against them (for a call tree: the node that holds a referenced child).
 */
public interface TreeLoader<V> {

    void put(int id, V value);

    /**
     * The value put under this id, or null if none was.
     */
    V get(int id);
}
