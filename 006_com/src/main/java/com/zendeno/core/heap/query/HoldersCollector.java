/*
 * Decides for each target object whether any incoming reference matches the requested descriptors,
 * and adds either each matching holder or the target itself to the result set. setCurrentId resets
 * the found flag, which queryReferences reads after visiting all referrers of a target.
 */
package com.zendeno.core.heap.query;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.analysis.ObjectSet;
import com.zendeno.core.model.ReferenceEntry;

import java.io.IOException;
import java.util.Set;

class HoldersCollector extends IndexedVisitorBase {
    private int currentId;
    private boolean found;
    private boolean holdersOnly;

    public HoldersCollector(HeapAnalysis analysis, boolean holdersOnly, ObjectSet results, Set ids) {
        super(analysis, results, ids);
        this.holdersOnly = holdersOnly;
    }

    public void setCurrentId(int currentId) {
        this.found = false;
        this.currentId = currentId;
    }

    @Override
    public void accept(ReferenceEntry entry, Long targetId) throws IOException {
        // When matches is set, the entry is resolved before the candidate check, so the lookup
        // uses the resolved path.
        if (this.matches && entry.getContext() != null) {
            entry = this.getGraph().resolveNextEntry(entry, true);
        }

        if ((targetId == null || targetId.intValue() == this.currentId) && this.candidates.contains(entry.getPath())) {
            if (this.holdersOnly) {
                this.addResult(entry.getContext());
            } else if (!this.found) {
                this.addResult(this.session.getHeapItem(this.currentId));
            }

        }
    }

    private void addResult(HeapObjectInfo info) {
        this.found = true;
        this.holder.add(info, (int)info.getRetainedSize());
    }

    public boolean isFound() {
        return this.found;
    }
}
