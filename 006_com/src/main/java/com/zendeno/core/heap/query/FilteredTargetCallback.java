/*
 * Adds each reported id to the target set, paired with its heap item, but only when the filter set
 * contains it; the id is narrowed to int for both the lookup and the add.
 */
package com.zendeno.core.heap.query;

import com.zendeno.core.analysis.ObjectSet;

import java.io.IOException;

class FilteredTargetCallback implements ReferenceConsumer {
    final ObjectSet filter;
    final ObjectSet target;
    final ObjectSetBuilder builder;

    FilteredTargetCallback(ObjectSetBuilder builder, ObjectSet filter, ObjectSet target) {
        this.builder = builder;
        this.filter = filter;
        this.target = target;
    }

    @Override
    public void accept(long id) throws IOException {
        if (this.filter.contains(id)) {
            this.target.add(this.builder.session.getHeapItem((int)id), (int)id);
        }

    }
}
