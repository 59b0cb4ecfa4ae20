/*
 * Path-step consumer that records every id it receives into one stats group in SET mode and passes
 * the builder's session to recordIndexed; unlike FilteredSetCallback, it applies no filter.
 */
package com.zendeno.core.heap.query;

import com.zendeno.core.model.CollectionMode;
import com.zendeno.core.model.ReferenceStats;

import java.io.IOException;

class SetCallback implements ReferenceConsumer {
    final ReferenceStats stats;
    final ObjectSetBuilder builder;

    SetCallback(ObjectSetBuilder builder, ReferenceStats stats) {
        this.builder = builder;
        this.stats = stats;
    }

    @Override
    public void accept(long id) throws IOException {
        this.stats.recordIndexed(CollectionMode.SET, id, this.builder.session);
    }
}
