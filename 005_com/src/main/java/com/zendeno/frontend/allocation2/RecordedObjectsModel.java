/*
 * Supplies the size maps and object counts for the recorded-objects table according to the owning
 * RecordingView's liveness mode. For GCED it builds a map from the class filter. For ALL it builds
 * a map from the merge of `selected` and that filter. Any other mode falls back to the superclass.
 * Both maps are filled lazily and are cleared by updateTotals. The GC'd total is cached separately
 * and is reset only when getRowsSource is called. Owner, quick-search target and view all resolve
 * to the same RecordingView.
 */
package com.zendeno.frontend.allocation2;

import com.zendeno.core.messages.LivenessMode;
import com.zendeno.core.model.ClassData;
import com.zendeno.core.model.Context;
import com.zendeno.frontend.allocation.AllocationColumns2;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;
import com.zendeno.frontend.d.b.grid.NestedTableHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecordedObjectsModel extends ClassAllocationModel {

    /**
     * An empty map means "not yet filled", so a filter that yields no entries is rebuilt on every
     * request.
     */
    private Map<ClassData,ClassData> gcedObjects;
    private Map<ClassData,ClassData> allObjects;
    /**
     * Taken from the gcedClasses argument of updateTotals and null until that method first runs.
     */
    private Set<ClassData> classFilter;
    /**
     * Any negative value means the GC'd total must be recomputed; -1 is the reset value.
     */
    private long cachedGcedSize = -1;

    public RecordedObjectsModel(RecordingView view, boolean isContextual) {
        super(view, isContextual);
        gcedObjects = new HashMap<ClassData,ClassData>();
        allObjects = new HashMap<ClassData,ClassData>();
    }

    public RecordingView getRecordingView() {
        return (RecordingView) super.getOwner();
    }

    @Override
    protected String getCountSubtitle() {
        return isSizeMode() ? AllocationColumns2.sizeDescription : null;
    }

    @Override
    public synchronized void updateTotals(boolean countvisible, Set<ClassData> classes, Set<ClassData> gcedClasses) {
        super.updateTotals(countvisible, classes, gcedClasses);
        // Clearing both maps makes the next size or count request rebuild them from the new
        // filter; cachedGcedSize is not touched here.
        gcedObjects.clear();
        allObjects.clear();
        classFilter = gcedClasses;
    }

    @Override
    public List<? extends Context> getRowsSource() {
        // Resetting here makes the next count in GCED or ALL mode recompute the GC'd total from
        // gcedObjects.
        cachedGcedSize = -1;
        return super.getRowsSource();
    }

    @Override
    public Map getSizeSettings() {
        LivenessMode mode = getRecordingView().getViewMode();
        if (mode == LivenessMode.GCED) {
            if (gcedObjects.isEmpty()) {
                fillMap(classFilter, gcedObjects);
            }
            return gcedObjects;
        }
        else if (mode == LivenessMode.ALL) {
            if (allObjects.isEmpty()) {
                fillMap(ClassData.merge(selected, classFilter), allObjects);
            }
            return allObjects;
        }
        else {
            return super.getSizeSettings();
        }
    }

    @Override
    public long getCountSettings() {
        LivenessMode mode = getRecordingView().getViewMode();
        if (mode == LivenessMode.GCED) {
            return computeGcedSize();
        }
        else if (mode == LivenessMode.ALL) {
            // ALL counts both kinds, e.g. a GC'd total of 40 plus a superclass count of 60 gives
            // 100.
            return computeGcedSize() + super.getCountSettings();
        }
        else {
            return super.getCountSettings();
        }
    }

    private long computeGcedSize() {
        if (cachedGcedSize < 0) {
            // Fills the map on demand so a count request does not depend on getSizeSettings having
            // run first.
            if (gcedObjects.isEmpty()) {
                fillMap(classFilter, gcedObjects);
            }
            cachedGcedSize = computeTotal(gcedObjects);
        }
        return cachedGcedSize;
    }

    @Override
    public ClassAllocationView getOwner() {
        return getRecordingView();
    }

    @Override
    public BaseTablePanel refreshQuickSearch() {
        return getRecordingView();
    }

    @Override
    public NestedTableHost getView() {
        return getRecordingView();
    }
}
