/*
 * Visitor for a depth-first walk that hands every object it is given to a ReferenceConsumer. It
 * pushes each new non-hierarchy target onto the caller's pending store. The marked array and the
 * store belong to the caller and are updated in place.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.collections.api.store.StoreBase;

import java.io.IOException;

class CollectingVisitor extends ObjectVisitor {
    final ReferenceConsumer consumer;
    final boolean[] marked;
    final StoreBase pending;

    final HeapAnalyzer owner;

    CollectingVisitor(final HeapAnalyzer owner2, final ReferenceConsumer consumer2, final boolean[] marked2, final StoreBase pending2) {
        super();
        this.owner = owner2;
        this.consumer = consumer2;
        this.marked = marked2;
        this.pending = pending2;
    }

    @Override
    public boolean accept(ObjectRecord hor) throws IOException {
        consumer.accept(hor);
        return true;
    }

    @Override
    public boolean visit(int target, int listIndex, boolean hierarchy) throws IOException {
        // A target of -1 and hierarchy links are skipped. Marking before pushing keeps an object
        // from entering pending twice.
        if (target != -1 && !hierarchy && !marked[target]) {
            marked[target] = true;
            pending.add(target);
        }
        return true;
    }
}
