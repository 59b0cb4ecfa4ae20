/*
 * Adapts a nested tree view into an owner-driven hot-spots tree whose contents arrive only through
 * the subclass's loadView. The inherited query path is switched off: processQuery and updateTree
 * do nothing, and the attach, detach, show and refresh2 hooks are empty, so only refreshData
 * repopulates the tree. refreshData, final here, resets the view, installs the default call-tree
 * columns in both the view and the owner's model, clears the cache and then loads with the owner's
 * current view state.
 */
package com.zendeno.frontend.hotspots.view;

import com.zendeno.core.data.CallTreeNode;
import com.zendeno.core.data.NodeSample;
import com.zendeno.core.probes.records.ProbeRecord;
import com.zendeno.core.probes.types.ProbeKind;
import com.zendeno.core.probes.types.ProbeQuery;
import com.zendeno.frontend.export.ColumnSpec;
import com.zendeno.frontend.ui.components.threads.ThreadsModel;
import com.zendeno.frontend.tree.node.NodeMenuBuilder;
import com.zendeno.frontend.ui.components.types.DataType;
import com.zendeno.frontend.calltree.CallTreeView;
import com.zendeno.frontend.views.common.calltree.TreeMenuBuilder;
import com.zendeno.frontend.views.common.tree.TreeHost;
import com.zendeno.frontend.nested.NestedTreeView;
import com.zendeno.frontend.probeview2.HotSpotsOwner;
import com.zendeno.frontend.probeview2.ViewState;

import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

public abstract class BaseTreeView extends NestedTreeView implements TreeHost {
    /**
     * Final and set in the constructor; the model, view state and data type are all read through
     * it.
     */
    private final HotSpotsOwner<?, ?> owner;

    public BaseTreeView(HotSpotsOwner<?, ?> owner) {
        super(owner.getModel().getSettings());
        this.owner = owner;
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
    public void setShown(boolean shown) {
    }

    @Override
    public boolean applyProperties(Properties properties) {
        // Reports that no properties were applied; the argument is not read.
        return false;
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
    protected boolean isTreeEmpty() {
        // Fixed at true, independent of the rows shown; isEmpty performs the row-count check.
        return true;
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
    public final void refreshData(boolean forceRefresh) {
        // Columns are installed before the cache is cleared and loadView runs, so the load sees
        // the default column set in both the view and the owner's model.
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
    public CallTreeView asCallTreeView() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        return getTree().getRowCount() == 0;
    }


    @Override
    protected void updateState(boolean partiallyAttached, boolean detaching) {
    }

    @Override
    public void refresh2() {
    }

    @Override
    protected ThreadsModel getThreadsModel() {
        return threadsModel;
    }

    @Override
    public boolean isThreadsKey(String key) {
        return false;
    }

    @Override
    public void onDetach() {
    }

    @Override
    public void onAttach() {
    }

    @Override
    protected void updateTree(boolean refresh, CallTreeNode nr, List<CallTreeNode> res, List<NodeSample> sr,
            boolean merged) {
    }

    @Override
    protected void processQuery(ProbeQuery q, Consumer<ProbeRecord> cns) {
    }

    @Override
    protected boolean isDetailsEnabled() {
        return false;
    }

    @Override
    public void addExtraColumns(List<ColumnSpec> columns) {
        super.addExtraColumns(columns);
        owner.getModel().setColumnSpecs(columns);
    }

    @Override
    protected NodeMenuBuilder createMenuBuilder() {
        // Default menu for this base; ProbeCallTreeView replaces it with a HotSpotsMenuBuilder.
        return new TreeMenuBuilder(this);
    }

    @Override
    public boolean isSelectableView() {
        return false;
    }

}
