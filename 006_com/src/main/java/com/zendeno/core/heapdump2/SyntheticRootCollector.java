/*
 * Second entry visitor in synthetic root building. For each entry that reachability marking left
 * unmarked, it adds an unknown-kind placeholder root and marks everything reachable from that
 * entry.
 */
package com.zendeno.core.heapdump2;

import com.zendeno.core.cache.Cursor2;
import com.zendeno.core.cache.EntryVisitor;
import com.zendeno.core.analysis.heapdump2.record.PlaceholderRecord;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.model.ReferenceKind;

import java.io.IOException;

class SyntheticRootCollector extends EntryVisitor {

    final boolean[] rootMarks;
    final PhdHeapSnapshot owner;

    SyntheticRootCollector(PhdHeapSnapshot owner, boolean[] roots) {
        this.owner = owner;
        this.rootMarks = roots;
    }

    @Override
    public void visit(int i, Cursor2 handle) throws IOException {
        //entries not yet marked get an unknown root placeholder
        if (i !=  -1 && !rootMarks[i]) {
            owner.addExtra(new PlaceholderRecord(ReferenceKind.UNKNOWN, i));
            owner.idIndex.markFrom(rootMarks, i);
        }
    }

    @Override
    public void onProgress(int percent) {
        // Maps this pass onto the last 30 points of progress, so 50 percent is reported as 85.
        owner.notifyProgress(ProgressState.CALCULATING_SYNTHETIC_ROOTS, 70 + 30 * percent / 100);
    }

}
