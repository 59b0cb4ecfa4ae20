/*
 * Visitor for HeapAnalyzer's marking walk. accept stores the object being expanded in the shared
 * one-element holder. visit marks each new target and pushes it onto the caller's pending store.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.collections.api.store.StoreBase;
import com.zendeno.core.collections.api.sets.LongSet;

import java.io.IOException;

class MarkingVisitor extends ObjectVisitor {
    final HeapObjectInfo[] holder;
    final LongSet filter;
    final boolean[] marked;
    final StoreBase pending;

    final HeapAnalyzer owner;

    MarkingVisitor(final HeapAnalyzer owner2, final HeapObjectInfo[] source2, final LongSet filter2, final boolean[] marked2, final StoreBase pending2) {
        super();
        this.owner = owner2;
        this.holder = source2;
        this.filter = filter2;
        this.marked = marked2;
        this.pending = pending2;
    }

    @Override
    public boolean accept(ObjectRecord hor) throws IOException {
        holder[0] = hor;
        return true;
    }

    @Override
    public boolean visit(int target, int listIndex, boolean hierarchy) throws IOException {
        // A target is taken only if it is not -1, is not a hierarchy link unless
        // keepWeaklyReferenced is set, is outside filter when one is given, and is unmarked.
        // Filtered ids therefore stay unmarked, and objects behind them are reached only by other
        // paths.
        if (target != -1 && (HeapAnalyzer.keepWeaklyReferenced || !hierarchy)
                && (filter == null || !filter.contains(target))
                && !marked[target]) {

            marked[target] = true;
            pending.add(target);
        }
        return true;
    }
}
