package com.zendeno.core.util.primitive.sets;

import com.zendeno.core.collections.api.sets.LongSet;
import com.zendeno.core.util.collections2.LongIterator;

/**
 * A set of object ids of a heap dump, as the heap reader and its walkers fill and test it.
 */
public interface LongSetView extends LongSet {

    /**
     * Walks the ids in no particular order, as {@link #iterator()}.
     */
    default LongIterator cursor() {
        return iterator();
    }
}
