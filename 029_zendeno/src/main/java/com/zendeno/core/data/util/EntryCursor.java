package com.zendeno.core.data.util;

/**
 * Walks the entries of a store in order.
 */
public interface EntryCursor {

    boolean hasNext();

    long next();

    /**
     * Removes the entry that {@link #next()} returned last.
     */
    void remove();
}
