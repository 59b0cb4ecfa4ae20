/*
 * Groups incoming references by descriptor into a caller-supplied map and leaves it to subclasses
 * to decide how each match is recorded. A caller sets the map with withEntries, then calls
 * setCurrentId for each target object before feeding it that object's references. accept keeps
 * only references whose target id is null or equal to the current id.
 */
package com.zendeno.core.heap.query;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.model.ReferenceDescriptor;
import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.core.model.ReferenceStats;

import java.io.IOException;
import java.util.Map;

abstract class BucketCollector extends RecordHandler {
    /**
     * Map from descriptor to stats; withEntries must set it before any accept call, because accept
     * hands it to getOrCreateEntry.
     */
    private Map entries;
    protected int currentId;
    protected boolean matchOnly;

    protected abstract void addEntry(ReferenceDescriptor descriptor, ReferenceStats stats, HeapObjectInfo context) throws IOException;

    public BucketCollector(HeapAnalysis analysis) {
        super(analysis);
    }

    public BucketCollector withEntries(Map entries, boolean matchOnly) {
        this.entries = entries;
        this.matchOnly = matchOnly;
        return this;
    }

    public void setCurrentId(int currentId) {
        this.currentId = currentId;
    }

    @Override
    public void accept(ReferenceEntry entry, Long targetId) throws IOException {
        if (targetId == null || targetId.intValue() == this.currentId) {
            if (entry.getContext() != null && this.matchOnly) {
                entry = this.getGraph().resolveNextEntry(entry, true);
            }

            this.addEntry(entry.getPath(), ObjectSetBuilder.getOrCreateEntry(entry.getPath(), this.entries), entry.getContext());
        }

    }
}
