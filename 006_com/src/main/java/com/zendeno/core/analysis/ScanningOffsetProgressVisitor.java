/*
 * Reports scanning progress as offset plus weight times the reader's position over total, so one
 * pass fills one slice of the progress range.
 */
package com.zendeno.core.analysis;

import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.model.HeapItemDump;

import java.io.IOException;

class ScanningOffsetProgressVisitor implements HeapItemVisitor {

    final int offset;
    final int weight;
    final long total;

    final HeapAnalysis owner;

    ScanningOffsetProgressVisitor(HeapAnalysis owner, int offset, int weight, long total) {
        this.owner = owner;
        this.offset = offset;
        this.weight = weight;
        this.total = total;
    }

    @Override
    public void visitItem(HeapItemDump item, boolean abort) throws IOException {
        // Example: offset 50, weight 50, position 300 and total 1000 give 50 + 15000 / 1000 = 65.
        this.owner.notifyProgressLong(ProgressState.SCANNING_HEAP_DUMP, this.offset+this.weight * this.owner.heapReader.getPosition() / this.total);

        // The index this returns is not used.
        this.owner.entryCache.findIndex(item.getId(), false);
    }

    @Override
    public void visitRecord(HeapRecord instances) {
        this.owner.notifyProgressLong(ProgressState.SCANNING_HEAP_DUMP, this.offset+this.weight * this.owner.heapReader.getPosition() / this.total);
    }

    @Override
    public void visitLong(long value) throws IOException {
    }

}
