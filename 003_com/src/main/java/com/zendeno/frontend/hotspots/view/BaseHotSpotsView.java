/*
 * Supplies a read-only hot-spots view whose data, columns, status type and title all come from the
 * HotSpotsOwner passed in. A refresh resets the view, installs the default call-tree columns
 * (mirrored into the owner's model), clears the cache and hands the owner's current view state to
 * the subclass's loadView, which does the querying. Most other overrides fix the view's shape: no
 * north or south panels, no editing, no thread or aggregation parameters, no selection syncing and
 * no recording.
 */
package com.zendeno.frontend.hotspots.view;

import com.zendeno.agent.probe.ProbeHandle;
import com.zendeno.core.probes.types.ProbeKind;
import com.zendeno.core.probes.types.ProbeValueScope;
import com.zendeno.frontend.export.ColumnSpec;
import com.zendeno.frontend.ui.components.threads.ThreadsModel;
import com.zendeno.frontend.ui.components.types.DataType;
import com.zendeno.frontend.views.ViewKind;
import com.zendeno.frontend.views.base.hotspots.FrontendViewBase;
import com.zendeno.frontend.calltree.CallTreeView;
import com.zendeno.frontend.calltree.NodeValue;
import com.zendeno.frontend.views.common.calltree.ThreadSource;
import com.zendeno.frontend.views.common.calltree.panels.SummaryPanel;
import com.zendeno.frontend.views.common.notices.NoticeSource;
import com.zendeno.frontend.views.common.tree.TreeHost;
import com.zendeno.frontend.probeview2.HotSpotsOwner;
import com.zendeno.frontend.probeview2.ViewState;

import java.util.List;
import java.util.Properties;

public abstract class BaseHotSpotsView extends FrontendViewBase implements TreeHost {
    /**
     * Set once by the constructor; every data-bearing getter below reads through it. The
     * constructor dereferences it before assignment, so a null owner fails there.
     */
    private HotSpotsOwner<?, ?> owner;

    public BaseHotSpotsView(HotSpotsOwner<?, ?> owner) {
        // The profile handed to the superclass comes from the owner's model settings, so the owner
        // must already have its model and settings in place.
        super(owner.getModel().getSettings().getProfile());
        this.owner = owner;
        setKind(ViewKind.HOT_SPOTS, false);
    }

    /**
     * Called last in refreshData, after the columns are set and the cache cleared; implementations
     * receive the owner's view state as it is at the time of the refresh.
     */
    protected abstract void loadView(boolean forceRefresh, ViewState query);

    public HotSpotsOwner<?, ?> getOwner() {
        return owner;
    }

    @Override
    public ProbeValueScope getDefaultState() {
        return ProbeValueScope.NET_IO;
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
    public void refreshData(boolean forceRefresh) {
        // The order matters: the default columns are in place, in both this view and the owner's
        // model, before clearCache and loadView run.
        reset();
        addExtraColumns(CallTreeView.DEFAULT_COLUMNS);
        clearCache();
        loadView(forceRefresh, owner.getViewState());
    }

    @Override
    protected void updateState(boolean partiallyAttached, boolean detaching) {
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
        // Empty means the tree shows no rows at all, whatever the reason.
        return getTree().getRowCount() == 0;
    }

    @Override
    public boolean isRecording() {
        return false;
    }

    @Override
    public boolean hasSecondaryColumn() {
        // The secondary column is offered only for timed probes; with no probe configured
        // isUntimedProbe returns false, so the column is shown.
        return !isUntimedProbe();
    }

    @Override
    public boolean isUntimedProbe() {
        ProbeHandle probe = owner.getModel().getSettings().getProbeSettings().getProbe();
        // A missing probe in the probe settings counts as timed.
        return probe != null ? probe.isUntimed() : false;
    }

    @Override
    protected ThreadsModel getThreadsModel() {
        return threadsModel;
    }

    @Override
    public boolean isInstrumentationSession() {
        return false;
    }

    @Override
    protected boolean isSelectionSynced() {
        return false;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public boolean isSelectableView() {
        return false;
    }

    @Override
    protected ThreadSource getThreadSource() {
        return owner.getModel().getSettings().getViewSettings().getThreadSource();
    }

    @Override
    protected NoticeSource getNoticeSource() {
        return null;
    }

    @Override
    public SummaryPanel getSummaryPanel() {
        return owner.getModel().getSettings().getSummary();
    }

    @Override
    public void addExtraColumns(List<ColumnSpec> extraColumns) {
        // Keeps the owner's model in step with the view's columns; refreshData relies on this to
        // push the default column set to the model as well.
        super.addExtraColumns(extraColumns);
        owner.getModel().setColumnSpecs(extraColumns);
    }

    @Override
    protected boolean restoreProperties(Properties properties) {
        // Returning false reports that no saved properties were restored; the argument is not
        // read.
        return false;
    }

    @Override
    public NodeValue asTreeHost() {
        return null;
    }

}
