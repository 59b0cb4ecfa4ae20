/*
 * Collects the objects reached through matching references into the result set. A candidate entry
 * adds its target, or each element of an object array through ReferrerCallback. A non-candidate
 * entry with a target is expanded through ReferenceEdgeFilter when matches is set.
 */
package com.zendeno.core.heap.query;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectSet;
import com.zendeno.core.model.ReferenceEntry;

import java.io.IOException;
import java.util.Set;

class ReferrersCollector extends IndexedVisitorBase {
    private ReferenceEdgeFilter filter;

    public ReferrersCollector(HeapAnalysis analysis, ObjectSet results, Set ids) {
        super(analysis, results, ids);
        this.filter = new ReferenceEdgeFilter(this);
    }

    @Override
    public void accept(ReferenceEntry entry, Long targetId) throws IOException {
        if (this.candidates.contains(entry.getPath())) {
            if (targetId != null) {
                this.holder.add(this.session.getHeapItem(targetId.intValue()), targetId.intValue());
            } else {
                // The context's getRetainedSize value is passed as the index to addItemsFor.
                this.session.addItemsFor((int)entry.getContext().getRetainedSize(), new ReferrerCallback(this));
            }
        } else if (this.matches && targetId != null) {
            this.getGraph().expandReference(entry, this.filter, true);
        }

    }
}
