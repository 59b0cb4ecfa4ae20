/*
 * Adds reported objects to an ObjectSet, filtered by the request flags: primary values when
 * isEnabled is set, non-primary values when isRecursive is set.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.ObjectSet;
import com.zendeno.core.comm.c.request.OptionalLongResponse;

import java.io.IOException;

class ReportingVisitor implements ValueCallback {
    final CollectionRefWalker owner;
    final OptionalLongResponse state;
    final ObjectSet sink;

    ReportingVisitor(CollectionRefWalker owner, OptionalLongResponse state, ObjectSet sink) {
        this.owner = owner;
        this.state = state;
        this.sink = sink;
    }

    @Override
    public void visit(long objectId, boolean primary) throws IOException {
        // Example: with enabled set and recursive clear, visit(5, true) adds object 5 and visit(5,
        // false) adds nothing.
        if (this.state.isEnabled() && primary || this.state.isRecursive() && !primary) {
            this.sink.add(this.owner.reader.getHeapItem((int)objectId), (int)objectId);
        }

    }
}
