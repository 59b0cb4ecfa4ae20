/*
 * For each visited index, adds the heap item at that index to the parent collector under the
 * entry's path. visit always returns true.
 */
package com.zendeno.core.heap.query;

import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.model.ReferenceEntry;

import java.io.IOException;

class ArrayEntryVisitor extends ObjectVisitor {

    final ReferenceEntry entry;
    final ResultCollector parent;

    ArrayEntryVisitor(ResultCollector parent, ReferenceEntry entry) {
        super();
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    public boolean visit(int index, int objectId, boolean isValue) throws IOException {
        parent.addResult(entry.getPath(), parent.session.getHeapItem(index));
        return true;
    }
}
