package com.zendeno.core.util.collections.index;

import java.util.Collection;

/**
 * The objects of a heap dump by id: classes, class dumps or names, each under the id the dump
 * gives it.
 */
public interface HeapIndex<T> {

    /**
     * The object of the id, or null.
     */
    T get(long id);

    /**
     * Returns the object the id had before, or null.
     */
    T put(long id, T value);

    boolean contains(long id);

    int size();

    Collection<T> values();

    /**
     * Walks the entries in no particular order.
     */
    ObjectCursor<T> cursor();

    /**
     * The same walk as {@link #cursor()}.
     */
    default ObjectCursor<T> entries() {
        return cursor();
    }

    /**
     * The object of the id, or null when the index holds none.
     */
    default T lookup(long id) {
        return get(id);
    }

    /**
     * The class of the id, for an index of classes; null when the index holds none.
     */
    default T findClass(long id) {
        return get(id);
    }
}
