package com.zendeno.core.collections;

/**
 * A collection that buffers writes and can push them to its backing store.
 */
public interface Flushable {
    void flush();
}
