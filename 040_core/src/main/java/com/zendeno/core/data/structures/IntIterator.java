package com.zendeno.core.data.structures;

/**
 * Iterator over the stored values of a structure; the current value can be removed in place.
 */
public interface IntIterator {

    boolean hasNext();

    long next();

    /**
     * Removes the value last returned by next.
     */
    void removeCurrent();
}
