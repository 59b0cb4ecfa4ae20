package com.zendeno.core.collections.api.store;

import com.zendeno.core.util.collections2.LongIterator;

/**
 * A list of long values (object ids, for the most part), addressed by an int index.
 */
public interface StoreBase {
    boolean add(long value);

    long get(int index);

    /**
     * Replaces the value at index; what is returned depends on the store.
     */
    long set(int index, long value);

    int size();

    /**
     * Removes the value at index and returns it; the values after it move down by one.
     */
    long removeAt(int index);

    boolean isEmpty();

    /**
     * Removes all values.
     */
    void clear();

    LongIterator iterator();

    /**
     * Appends every value of the other store, in its order.
     */
    boolean addAll(StoreBase values);

    long[] toArray();
}
