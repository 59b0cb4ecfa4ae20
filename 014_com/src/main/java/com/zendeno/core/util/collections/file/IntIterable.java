package com.zendeno.core.util.collections.file;

import com.zendeno.core.util.collections2.IntIterator;

/**
 * Lets a caller read without flushing, unlike intIterator.
 */
public interface IntIterable {

    /**
     * @return an iterator that does not cause flushing. The implementation is not thread-safe. If a write operation happens
     * in another thread, the result is undefined.
     */
    IntIterator iterator();
}
