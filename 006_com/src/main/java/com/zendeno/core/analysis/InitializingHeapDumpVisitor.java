/*
 * Second pass over heap dump items that completes each object prepared in the owner's preparer
 * state and routes it to a view. For each item it reports progress against heapCount, closes the
 * previous output with -2 markers, and stores the shallow size when retainedSizes exists. It then
 * passes the item to the sink or main view and notifies the listener. It needs currentId to have
 * been set for the item, and resets it to -1 afterwards.
 */
package com.zendeno.core.analysis;

import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.collections.api.sets.IntSet;

import java.io.IOException;

class InitializingHeapDumpVisitor implements HeapItemVisitor {

    long processed;

    final boolean keepMissing;
    final boolean requireMatch;
    final ObjectSet sink;
    final IntSet matcher;

    final HeapAnalysis owner;

    InitializingHeapDumpVisitor(HeapAnalysis owner, boolean keepMissing, boolean requireMatch, ObjectSet sink, IntSet matcher) {
        this.owner = owner;
        this.keepMissing = keepMissing;
        this.requireMatch = requireMatch;
        this.sink = sink;
        this.matcher = matcher;

        this.processed = 0L;
    }

    @Override
    public void visitItem(HeapItemDump item, boolean abort) throws IOException {
		this.processed++;
		// Depends on heapCount from the scanning pass; a zero count would divide by zero.
		this.owner.notifyProgressLong(ProgressState.INITIALIZING_HEAP_DUMP,
				(((100 * this.processed) / this.owner.heapCount)));

		// A currentIndex of -1 gets one -2 marker and -2 gets two; any other value gets none. It
		// is then set to 0 for the next item.
		if (owner.preparer.currentIndex == -1) {
			owner.outgoingStream.writeInt(-2);
		} else if (owner.preparer.currentIndex == -2) {
			owner.outgoingStream.writeInt(-2);
			owner.outgoingStream.writeInt(-2);
		}
		owner.preparer.currentIndex = 0;

		// currentId is -1 here only when no id was assigned since the end of the previous call
		// reset it.
		if (owner.preparer.currentId == -1) {
			throw new RuntimeException("spv was not called for " + item.getName() + ", " + item.getId());
		}
		if (owner.retainedSizes != null) {
			owner.retainedSizes[owner.preparer.currentId] = item.getShallowSize();
		}
		// Aborted items are accepted without matching and always go to the main view instead of the
		// sink.
		if (abort) {
			owner.acceptReference(item, owner.preparer.currentId, false, false);
			owner.mainView.add(item, owner.preparer.currentId);
			owner.notifyListener(item, owner.preparer.currentId, !owner.supportsPaging());
		} else {
			// acceptReference always runs first; with requireMatch false, every item that is not
			// aborted reaches the sink whatever it returns.
			if (owner.acceptReference(item, owner.preparer.currentId, true, keepMissing)
					|| !requireMatch) {
				sink.add(item, owner.preparer.currentId);
			}
			owner.notifyListener(item, owner.preparer.currentId, !owner.supportsPaging());
		}

		owner.preparer.currentId = -1;
	}

    @Override
    public void visitRecord(HeapRecord record) throws IOException {
        // Records whose offset resolves to an entry are rewritten to carry that entry index and
        // kept in extras; unresolved records are dropped.
        int idx = this.owner.entryCache.findIndex(record.getOffset(), this.owner.preparer.sorted);
        if (idx != -1) {
            record.setOffset(idx);
            this.owner.extras.add(record);
            // A matched record's entry is added to the result cache with -2 as its source id.
            if (this.matcher.contains(idx)) {
                this.owner.resultCache.addReference(-2L, idx, false);
            }
        }
    }

    @Override
    public void visitLong(long value) throws IOException{
        this.owner.preparer.ids = value;
    }

}
