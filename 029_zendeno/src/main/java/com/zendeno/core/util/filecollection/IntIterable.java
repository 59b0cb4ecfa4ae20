package com.zendeno.core.util.filecollection;

import com.zendeno.agent.collections.primitive.IntIterator;

/**
 * Gives access to every value added so far without closing the collection.
 */
public interface IntIterable {
    IntIterator allIterator();
}
