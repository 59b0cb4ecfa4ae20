package com.zendeno.agent.util.collections.primitive;

/**
 * A map from long keys to values.
 */
public interface LongKeyedMap<V> {

    V get(long key);

    V put(long key, V value);

    V remove(long key);

    int size();

    void clear();

    LongIterable keys();

    LongMapEntryIterator entryIterator();
}
