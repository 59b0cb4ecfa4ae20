/*
 * Provides the table model for recorded allocations, whose rows depend on the liveness mode read
 * from the owning RecordingView. setSelection stores the object set and clears both per-mode
 * caches. getRowCache and getTotalSize then lazily fill the GCED cache from those objects, or the
 * ALL cache from the union of rows and objects, and fall back to the superclass for any other
 * mode. The GCED total is cached separately and marked stale whenever setItems replaces the items.
 */
package com.zendeno.frontend.aggregation;

import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.core.heap.ClassInstanceInfo;
import com.zendeno.frontend.display.table.model.TreeModelProvider;
import com.zendeno.frontend.views.MemoryView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AllocationsView extends AggregateModel {

    /**
     * Per-mode row caches. Each is filled only while it is empty, so setSelection must clear both
     * when the object set changes.
     */
    private Map<ClassInstanceInfo, ClassInstanceInfo> gcedSizes = new HashMap<ClassInstanceInfo, ClassInstanceInfo>();
    private Map<ClassInstanceInfo, ClassInstanceInfo> allSizes = new HashMap<ClassInstanceInfo, ClassInstanceInfo>();
    /**
     * Object set from the last setSelection call. It is null until that call.
     */
    private Set<ClassInstanceInfo> objects;
    // cached total size for the GCED mode, negative while not computed
    private long gcedTotal = -1;

    public AllocationsView(RecordingView recordingView, boolean sampled) {
        super(recordingView, sampled);
    }

    /**
     * Casts the panel given to the constructor back to RecordingView. getPanel and getTreeModel
     * both return this same view.
     */
    public RecordingView getRecordingView() {
        return (RecordingView) super.getPanel();
    }

    @Override
    protected String getInfoText() {
        // Only the sampled model shows an info text. The recorded model returns null.
        return isSampled() ? ("Allocations are sampled by JFR " +
                      "but the size is reported as an estimate for the <b>total allocated size</b>.<p>" +
                      "Because of this discrepancy, the size column does <b>not</b> correspond to the sample count " +
                      "multiplied by the average instance size.") : null;
    }

    @Override
    public synchronized void setSelection(boolean resetScroll, Set<ClassInstanceInfo> selected, Set<ClassInstanceInfo> objects) {
        super.setSelection(resetScroll, selected, objects);

        gcedSizes.clear();
        allSizes.clear();
        
        this.objects = objects;
    }

    @Override
    protected ArrayList<?> setItems(ArrayList<?> items) {
        // Marks the cached GCED total stale so the next getTotalSize recomputes it. The GCED row
        // cache itself is kept.
        gcedTotal = -1;
        return super.setItems(items);
    }

    @Override
    public Map getRowCache() {
        LivenessMode mode = getRecordingView().getRecorder();
        if (mode == LivenessMode.GCED) {
            if (gcedSizes.isEmpty()) {
                fillRowCache(objects, gcedSizes);
            }
            return gcedSizes;
        } else if (mode == LivenessMode.ALL) {
            if (allSizes.isEmpty()) {
                // ALL mode merges the current rows with the stored objects before filling its
                // cache.
                fillRowCache(ClassInstanceInfo.union(rows, objects), allSizes);
            }
            return allSizes;
        }
        return super.getRowCache();
    }

    @Override
    public long getTotalSize() {
        LivenessMode mode = getRecordingView().getRecorder();
        if (mode == LivenessMode.GCED) {
            return getGcedSize();
        } else if (mode == LivenessMode.ALL) {
            // For example, a GCED total of 300 plus a superclass total of 700 gives 1000.
            return getGcedSize() + super.getTotalSize();
        }
        return super.getTotalSize();
    }

    private long getGcedSize() {
        if (gcedTotal < 0) {
            if (gcedSizes.isEmpty()) {
                fillRowCache(objects, gcedSizes);
            }
            gcedTotal = sumSizes(gcedSizes);
        }
        return gcedTotal;
    }

    protected Set selectSet(MemoryView session) {
        return session.getClassFilters();
    }

    @Override
    public AggregationPanel getPanel() {
        return getRecordingView();
    }

    @Override
    public TreeModelProvider getTreeModel() {
        return getRecordingView();
    }
}
