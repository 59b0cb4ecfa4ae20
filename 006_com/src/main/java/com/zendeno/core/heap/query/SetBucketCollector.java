/*
 * Bucket collector that records the entry's context object in SET mode for every accepted entry,
 * so it needs no dedup and keeps no state of its own.
 */
package com.zendeno.core.heap.query;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.model.CollectionMode;
import com.zendeno.core.model.ReferenceDescriptor;
import com.zendeno.core.model.ReferenceStats;

class SetBucketCollector extends BucketCollector {
    public SetBucketCollector(HeapAnalysis analysis) {
        super(analysis);
    }

    @Override
    protected void addEntry(ReferenceDescriptor descriptor, ReferenceStats stats, HeapObjectInfo context) {
        stats.record(CollectionMode.SET, context);
    }
}
