package com.zendeno.core.util.collections.index;

/**
 * Walks the entries of a {@link HeapIndex}: call next() first, then read key() and value() of the
 * entry it moved to.
 */
public interface ObjectCursor<T> {

    boolean hasNext();

    void next();

    long key();

    T value();

    /**
     * The value of the entry the cursor is on, as {@link #value()}.
     */
    default T current() {
        return value();
    }
}
