/*
 * Provides the same owner-driven refresh cycle for a nested hot-spot view: refreshData resets the
 * view, installs the default call-tree columns in both the view and the owner's model, clears the
 * cache, then calls loadView with the owner's view state. refreshData is final here, so subclasses
 * change only what loadView fetches. The constructor sets a title from the probe messages, while
 * getTitle reports the owner's data type name.
 */
package com.zendeno.frontend.hotspots.view;

import com.zendeno.core.probes.types.ProbeKind;
import com.zendeno.frontend.export.ColumnSpec;
import com.zendeno.frontend.ui.components.types.DataType;
import com.zendeno.frontend.calltree.CallTreeView;
import com.zendeno.frontend.views.common.tree.TreeHost;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probeview2.HotSpotsOwner;
import com.zendeno.frontend.probeview2.ViewState;
import com.zendeno.frontend.hotspot.nested.AbstractNestedHotSpotView;

import java.util.List;

public abstract class BaseProbeHotSpotsView extends AbstractNestedHotSpotView implements TreeHost {
    private HotSpotsOwner<?, ?> owner;

    public BaseProbeHotSpotsView(HotSpotsOwner<?, ?> owner) {
        // Passes the owner's model settings to the superclass; the owner is dereferenced before it
        // is stored, so it cannot be null.
        super(owner.getModel().getSettings());
        this.owner = owner;
        setTitle(ProbeMessages.getString("probe.hot.spots.view.title"));
    }

    protected abstract void loadView(boolean forceRefresh, ViewState query);

    protected HotSpotsOwner<?, ?> getOwner() {
        return owner;
    }

    @Override
    public ProbeKind getProbeKind() {
        return ProbeKind.METHOD;
    }

    @Override
    public void setActive(boolean active) {
    }

    @Override
    protected boolean isNorthVisible() {
        return false;
    }

    @Override
    protected boolean isSouthVisible() {
        return false;
    }

    @Override
    protected void updateState(boolean partiallyAttached, boolean detaching) {
    }

    @Override
    protected boolean isTreeEmpty() {
        // Fixed at true, independent of the rows shown; isEmpty below is the row-count check.
        return true;
    }

    @Override
    protected boolean isEditable() {
        return false;
    }

    @Override
    protected boolean hasThreadParameter() {
        return false;
    }

    @Override
    protected boolean hasAggregationParameter() {
        return false;
    }

    @Override
    public void addExtraColumns(List<ColumnSpec> columns) {
        // Mirrors every column change into the owner's model, including the default set that
        // refreshData installs.
        super.addExtraColumns(columns);
        owner.getModel().setColumnSpecs(columns);
    }

    @Override
    public final void refreshData(boolean forceRefresh) {
        // Same order as the other base views: reset, columns, cache, then load, so loadView always
        // starts from the default columns and an empty cache.
        reset();
        addExtraColumns(CallTreeView.DEFAULT_COLUMNS);
        clearCache();
        loadView(forceRefresh, owner.getViewState());
    }

    @Override
    public DataType getStatusType() {
        return owner.getDataType();
    }

    @Override
    public String getTitle() {
        return owner.getDataType().toString();
    }

    @Override
    public CallTreeView asCallTreeView() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        return getTree().getRowCount() == 0;
    }

    @Override
    public boolean isSelectableView() {
        return false;
    }

    @Override
    protected boolean isSelectionSynced() {
        return false;
    }
}
