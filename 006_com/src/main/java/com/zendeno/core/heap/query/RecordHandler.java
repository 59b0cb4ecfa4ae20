/*
 * Base for the handlers that receive reference entries from ObjectSetBuilder. Each accept call
 * pairs an entry with its target id, which visitObjectEntry passes as null for object-array
 * entries.
 */
package com.zendeno.core.heap.query;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.backref.path.CollectionRefWalker;
import com.zendeno.core.model.ReferenceEntry;

import java.io.IOException;

abstract class RecordHandler {
    protected HeapAnalysis session;

    public RecordHandler(HeapAnalysis session) {
        this.session = session;
    }

    public CollectionRefWalker getGraph() {
        return this.session.getSorter();
    }

    public abstract void accept(ReferenceEntry entry, Long targetId) throws IOException;
}
