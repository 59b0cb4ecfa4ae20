/*
 * Records the current target object at most once per descriptor, in LIST or COUNT mode, and starts
 * a new dedup set whenever the target changes.
 */
package com.zendeno.core.heap.query;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.model.CollectionMode;
import com.zendeno.core.model.ReferenceDescriptor;
import com.zendeno.core.model.ReferenceStats;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

class CountingBucketCollector extends BucketCollector {
    private CollectionMode mode;
    /**
     * Holds the descriptors already recorded for the current target, so a target referenced twice
     * through the same descriptor is recorded once; setCurrentId empties it.
     */
    private Set seen = new HashSet();

    public CountingBucketCollector(HeapAnalysis analysis, boolean asList) {
        super(analysis);
        this.mode = asList ? CollectionMode.LIST : CollectionMode.COUNT;
    }

    @Override
    protected void addEntry(ReferenceDescriptor descriptor, ReferenceStats stats, HeapObjectInfo context) throws IOException {
        if (this.seen.add(descriptor)) {
            stats.record(this.mode, this.session.getHeapItem(this.currentId));
        }

    }

    @Override
    public void setCurrentId(int currentId) {
        super.setCurrentId(currentId);
        this.seen.clear();
    }
}
