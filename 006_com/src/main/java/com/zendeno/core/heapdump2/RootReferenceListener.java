/*
 * Entry visitor that adds an unknown-kind placeholder root for each heap entry the result cache
 * does not report as live at that index. readData runs it as the first entry scan while it builds
 * synthetic roots.
 */
package com.zendeno.core.heapdump2;

import com.zendeno.core.cache.Cursor2;
import com.zendeno.core.cache.EntryVisitor;
import com.zendeno.core.analysis.heapdump2.record.PlaceholderRecord;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.model.ReferenceKind;

import java.io.IOException;

class RootReferenceListener extends EntryVisitor {

    final PhdHeapSnapshot owner;

    RootReferenceListener(PhdHeapSnapshot owner) {
        this.owner = owner;
    }

    @Override
    public void visit(int index, Cursor2 cursor) throws IOException {
        if (!owner.resultCache.isLive(index, cursor)) {
            owner.addExtra(new PlaceholderRecord(ReferenceKind.UNKNOWN, index));
        }
    }

    @Override
    public void onProgress(int percent) {
        // Scales this pass into the first 30 points of the synthetic-root progress range; for
        // example 50 percent is reported as 15.
        owner.notifyProgress(ProgressState.CALCULATING_SYNTHETIC_ROOTS, 30 * percent / 100);
    }

}
