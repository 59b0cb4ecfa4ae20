/*
 * Last-step consumer for path walks that records an id into the stats in SET mode only when the
 * filter set contains it, passing the builder's session to recordIndexed; it drops any other id.
 */
package com.zendeno.core.heap.query;

import com.zendeno.core.analysis.ObjectSet;
import com.zendeno.core.model.CollectionMode;
import com.zendeno.core.model.ReferenceStats;

import java.io.IOException;

class FilteredSetCallback implements ReferenceConsumer {
    final ObjectSet set;
    final ReferenceStats stats;
    final ObjectSetBuilder builder;


    FilteredSetCallback(ObjectSetBuilder builder, ObjectSet set, ReferenceStats stats) {
        this.builder = builder;
        this.set = set;
        this.stats = stats;
    }

    @Override
    public void accept(long id) throws IOException {
        if (this.set.contains(id)) {
            this.stats.recordIndexed(CollectionMode.SET, id, this.builder.session);
        }

    }
}
