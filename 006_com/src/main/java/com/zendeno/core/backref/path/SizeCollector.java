/*
 * Fills a shared sizes array with each visited entry's shallow size, indexed by entry index,
 * reading the heap item through the owner's snapshot.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.cache.Cursor2;
import com.zendeno.core.cache.EntryVisitor;

import java.io.IOException;

class SizeCollector extends EntryVisitor {
    final RetainedSizeCalculator2 owner;
    final int[] sizes;

    SizeCollector(RetainedSizeCalculator2 owner, int[] sizes) {
        this.owner = owner;
        this.sizes = sizes;
    }

    @Override
    public void visit(int index, Cursor2 entry) throws IOException {
        // The array must have a slot for every index the cache visits.
        this.sizes[index] = this.owner.snapshot.getHeapItem(index).getShallowSize();
        // A cancel is checked after every entry, not once at the end.
        this.owner.snapshot.checkInterrupt();
    }
}
