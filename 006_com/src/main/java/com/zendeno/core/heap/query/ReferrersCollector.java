package com.zendeno.core.heap.query;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectSet;
import com.zendeno.core.model.ReferenceEntry;

import java.io.IOException;
import java.util.Set;

/**
 * Collects the targets of matching references. Non-matching entries with a target may still match
 * via graph edges when resolving is on.
 */
class ReferrersCollector extends ChangeListener2 {
    private ReferenceEdgeFilter filter;

    public ReferrersCollector(HeapAnalysis analysis, ObjectSet results, Set ids) {
        super(analysis, results, ids);
        this.filter = new ReferenceEdgeFilter(this);
    }

    @Override
    public void accept(ReferenceEntry entry, Long targetId) throws IOException {
        if (this.ids.contains(entry.getPath())) {
            if (targetId != null) {
                this.results.add(this.session.getHeapItem(targetId.intValue()), targetId.intValue());
            } else {
                // A null target means all elements of the context, so every referenced object is
                // added.
                this.session.iterateReferences((int)entry.getContext().getRetainedSize(), new ReferrerCallback(this));
            }
        } else if (this.resolveContext && targetId != null) {
            this.getGraph().walk(entry, this.filter, true);
        }

    }
}
