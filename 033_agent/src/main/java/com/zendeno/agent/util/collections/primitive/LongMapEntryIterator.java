package com.zendeno.agent.util.collections.primitive;

/**
 * Walks the entries of a {@link LongKeyedMap}: advance moves to the next entry, key and value read
 * the current one.
 */
public interface LongMapEntryIterator {

    boolean hasNext();

    void advance();

    long key();

    Object value();
}
