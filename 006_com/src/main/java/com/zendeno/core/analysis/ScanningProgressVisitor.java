/*
 * First scan over the dump. It reports progress as scale times the reader's position over total,
 * counts items into the owner's heapCount, and in compact mode resolves each item's class.
 */
package com.zendeno.core.analysis;

import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.model.HeapItemDump;

import java.io.IOException;

class ScanningProgressVisitor implements HeapItemVisitor {

    final int scale;
    final long total;

    final HeapAnalysis owner;

    ScanningProgressVisitor(HeapAnalysis owner, int scale, long total) {
        this.owner = owner;
        this.scale = scale;
        this.total = total;
    }

    @Override
    public void visitItem(HeapItemDump item, boolean duplicate) throws IOException {
		owner.notifyProgressLong(ProgressState.SCANNING_HEAP_DUMP, this.scale * this.owner.heapReader.getPosition() / this.total);
		// The count built here is the divisor InitializingHeapDumpVisitor uses for its
		// percentages.
		this.owner.heapCount++;
		if (this.owner.compactMode) {
			this.owner.resolveClass((HeapObjectInfo) item);
		}
	}

    @Override
    public void visitRecord(HeapRecord record) {
	this.owner.notifyProgressLong(ProgressState.SCANNING_HEAP_DUMP, this.scale * this.owner.heapReader.getPosition() / this.total);
    }

    @Override
    public void visitLong(long value) throws IOException {
    }

}
