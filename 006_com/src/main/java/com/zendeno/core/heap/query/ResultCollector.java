/*
 * Groups outgoing references by descriptor into the stats map and records each target's heap item
 * in SET mode. Entries with a target are recorded directly and, when inclusive, are also expanded
 * through StaticValueVisitor. Entries without a target are object arrays, whose elements are
 * handed to ArrayEntryVisitor.
 */
package com.zendeno.core.heap.query;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.model.CollectionMode;
import com.zendeno.core.model.ReferenceDescriptor;
import com.zendeno.core.model.ReferenceEntry;

import java.io.IOException;
import java.util.Map;

class ResultCollector extends RecordHandler {
    private Map entries;
    /**
     * True when the request in buildInstanceList was flagged and the session was ready.
     */
    private boolean inclusive;
    private StaticValueVisitor referrerFilter;

    public ResultCollector(HeapAnalysis analysis, Map entries, boolean inclusive) {
        super(analysis);
        this.referrerFilter = new StaticValueVisitor(this);
        this.entries = entries;
        this.inclusive = inclusive;
    }

    @Override
    public void accept(ReferenceEntry entry, Long targetId) throws IOException {
        if (targetId != null) {
            this.addResult(entry.getPath(), this.session.getHeapItem(targetId.intValue()));
            if (this.inclusive) {
                this.getGraph().expandReference(entry, this.referrerFilter, true);
            }
        } else {
            this.session.addItemsFor((int)entry.getContext().getRetainedSize(), new ArrayEntryVisitor(this, entry));
        }

    }

    void addResult(ReferenceDescriptor descriptor, HeapObjectInfo info) throws IOException {
        // Null heap items are skipped, so no stats entry is created for them.
        if (info != null) {
            ObjectSetBuilder.getOrCreateEntry(descriptor, this.entries).record(CollectionMode.SET, info);
        }

    }
}
