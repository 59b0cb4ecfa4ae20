/*
 * Allocation view over all recorded objects that switches to auto-refresh once set up. Data comes
 * from the event bus: reloadData clears and reloads only while connected, and getCount counts the
 * indexed entries that the object filter matches. The flat and tree models are both
 * AllocationTableModel instances and differ only in the detailed flag. Columns come from
 * AllocationColumnsLayout. Visible and hidden keys both return the class filter's selected
 * classes.
 */
package com.zendeno.frontend.allocation2;

import com.zendeno.core.messages.LivenessMode;
import com.zendeno.core.snapshot.IndexedEntry;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.core.model.ClassData;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.common.view.grid.ColumnLayoutBase;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.sections.CallTracerListener;
import com.zendeno.frontend.sections.MemorySection;
import com.zendeno.frontend.sections.ViewType;
import com.zendeno.frontend.settings.objects.AllObjectsSettings;
import com.zendeno.views.options.ObjectScope;

import java.util.Set;

public class AllObjectsView extends AllocationBaseView implements CallTracerListener {

    public AllObjectsView(MemorySection memorySection) {
        this(memorySection, ViewType.ALL_OBJECTS);
    }

    protected AllObjectsView(MemorySection memorySection, ViewType type) {
        super(memorySection);
        setViewType(type);
    }

    @Override
    public boolean isPropertyRelevant(String property) {
        // A property is relevant only if the base check passes, no object filter is active and the
        // property is exactly allObjects.
        return super.isPropertyRelevant(property) && !getObjectFilter().isActive() && property.equals("allObjects");
    }

    @Override
    public void setup() {
        super.setup();
        setAutoRefresh(true);
    }

    @Override
    protected void refreshOnShow() {
        // The call tracer is asked to update only while the view is on screen.
        if (isShowing()) {
            ((FrontendContext) getContext()).getCallTracer().update(this);
        }
    }

    @Override
    protected void reloadData() {
        EventBus channel = ((FrontendContext) getContext()).getEventBus();
        // Without a connection nothing is cleared, so the data already shown stays in place.
        if (!channel.isConnected()) {
            return;
        }
        clearData();
        channel.reload();
    }

    @Override
    public int getCount() {
        return getObjectFilter().countMatching(((FrontendContext) getContext()).getEventBus().getData(IndexedEntry.class));
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    protected Set<ClassData> getVisibleKeys() {
        return getClassFilter().getSelectedClasses();
    }

    @Override
    protected Set<ClassData> getHiddenKeys() {
        return getClassFilter().getSelectedClasses();
    }

    @Override
    public ViewPanel.ViewDataSource<AllObjectsSettings> createLoader() {
        // Each loader call builds a fresh settings object from the current context.
        return () -> new AllObjectsSettings((FrontendContext) getContext());
    }

    protected ClassAllocationModel createFlatModel() {
        return new AllocationTableModel(this, false);
    }

    protected ClassAllocationModel createSortedModel() {
        return new AllocationTableModel(this, true);
    }

    @Override
    protected ColumnLayoutBase createTableModel() {
        return new AllocationColumnsLayout(this);
    }

    @Override
    protected ObjectScope getAllocationKind() {
        return ObjectScope.ALL_OBJECTS;
    }

    @Override
    protected LivenessMode getExtraFilter() {
        // No liveness mode is applied as an extra filter in this view.
        return null;
    }

    @Override
    public boolean accepts(SnapshotReader.RecordedState state) {
        // This view accepts only recorded states that carry no heap statistics.
        return !state.hasHeapStatistics();
    }

    @Override
    protected SortableTableModel2 createDefaultTree() {
        // The tree form uses the detailed model and the flat form the non-detailed one.
        return createSortedModel();
    }

    @Override
    protected SortableTableModel2 createDefaultModel() {
        return createFlatModel();
    }
}
