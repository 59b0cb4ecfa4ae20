/*
 * Visitor for computeShallowTotal. accept adds each visited object's shallow size into the
 * caller's one-element array. visit queues each non-hierarchy target the first time the shared
 * visited set sees it.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.collections.api.store.StoreBase;
import com.zendeno.core.collections.api.sets.LongSet;

import java.io.IOException;

class SizeAccumulator extends ObjectVisitor {
    final long[] sizeHolder;
    final LongSet visited;
    final StoreBase pending;

    final HeapAnalyzer owner;

    SizeAccumulator(final HeapAnalyzer owner2, final long[] result2, final LongSet visited2, final StoreBase pending2) {
        super();
        this.owner = owner2;
        this.sizeHolder = result2;
        this.visited = visited2;
        this.pending = pending2;
    }

    @Override
    public boolean accept(ObjectRecord hor) throws IOException {
        sizeHolder[0] += hor.getShallowSize();
        return true;
    }

    @Override
    public boolean visit(int target, int listIndex, boolean hierarchy) throws IOException {
        // visited.add returns false for an id already present, so seeds and targets alike are
        // pushed and counted only once. A target of -1 means there is no object.
        if (target != -1 && !hierarchy) {
            if (visited.add(target)) {
                pending.add(target);
            }
        }
        return true;
    }
}
