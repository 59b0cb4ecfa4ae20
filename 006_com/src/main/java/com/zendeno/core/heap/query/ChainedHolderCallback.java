/*
 * Puts each id it is given into the first set of a shared array, so the caller can install a fresh
 * set for each step and read it back afterwards.
 */
package com.zendeno.core.heap.query;

import com.zendeno.core.collections.api.sets.LongSet;

import java.io.IOException;

class ChainedHolderCallback implements ReferenceConsumer {
    final LongSet[] filters;
    final ObjectSetBuilder builder;

    ChainedHolderCallback(ObjectSetBuilder builder, LongSet[] filters) {
        this.builder = builder;
        this.filters = filters;
    }

    @Override
    public void accept(long id) throws IOException {
        this.filters[0].add(id);
    }
}
