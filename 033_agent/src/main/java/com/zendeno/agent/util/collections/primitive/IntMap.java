package com.zendeno.agent.util.collections.primitive;

import java.util.Collection;

/**
 * A map from int keys to values.
 */
public interface IntMap<V> {

    V get(int key);

    V put(int key, V value);

    V remove(int key);

    boolean containsKey(int key);

    int size();

    boolean isEmpty();

    void clear();

    Collection<V> values();
}
