/*
 * Visitor for collectReachable that marks objects by setting their cursor height to 1 and pushes
 * them onto the shared IdSet stack. For each visited object it queues the object's class object
 * once per class id and reports progress. It adds the object to result when the snapshot's
 * acceptReference agrees, then notifies the snapshot's listener.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectSet;
import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.cache.Cursor2;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.util.collections.ids.IdSet;
import com.zendeno.core.collections.api.sets.LongSet;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.ClassDump;

import java.io.IOException;

class UnreferencedMarker extends ObjectVisitor {
    long visitedCount = 0;
    final LongSet skipFilter;
    final IdSet pending;
    final int total;
    final ObjectSet result;

    final HeapAnalyzer owner;

    UnreferencedMarker(final HeapAnalyzer owner2, final LongSet idFilter, final IdSet pending2, final int total2, final ObjectSet result2) {
        super();
        this.owner = owner2;
        this.skipFilter = idFilter;
        this.pending = pending2;
        this.total = total2;
        this.result = result2;
    }

    @Override
    public boolean accept(ObjectRecord hor) throws IOException {
        HeapClassData info = hor.getClassInfo();

        // skipFilter.add is true only the first time a class id is seen, so each class's dump is
        // looked up once per walk. The class object is pushed only while it is still at height 0.
        if (info != null && skipFilter.add(info.getClassId())) {
            ClassDump loopClass = (ClassDump) owner.snapshot.getClassEntries().get(info);
            if (loopClass != null) {
                int target = (int) loopClass.getId();
                Cursor2 ent = owner.snapshot.getEntryAt(target);
                if (ent.getHeight() == 0) {
                    ent.setHeight(1);
                    pending.add(target);
                }
            }
        }

        // Progress is the visited count as a percentage of the heap count: the 250th object of
        // 1000 reports 25.
        owner.snapshot.notifyProgressLong(ProgressState.REMOVING_UNREFERENCED, (++visitedCount) * 100 / total);

        if (owner.snapshot.acceptReference(hor, (int) hor.getIndex(), true, true)) {
            result.add(hor, (int) hor.getIndex());
        }

        owner.snapshot.notifyListener(hor, (int) hor.getIndex(), false);
        return true;
    }

    @Override
    public boolean visit(int target, int listIndex, boolean hierarchy) throws IOException {
        Cursor2 ent = owner.snapshot.getEntryAt(target);
        // Hierarchy links count only when keepWeaklyReferenced is set. Setting height 1 before the
        // push means a target enters pending only once.
        if ((!hierarchy || HeapAnalyzer.keepWeaklyReferenced) && target >= 0 && ent.getHeight() == 0) {
            ent.setHeight(1);
            pending.add(target);
        }
        return true;
    }
}
