/*
 * Shows a read-only call tree built from recorded events, reusing the generic call tree view but
 * switching off recording, thread selection, aggregation, export, compare, merge, outliers and
 * call sites. reloadTree does not load anything: subclasses hand a computed EventCountHolder to
 * displayResult, which clears the tree, resets node filters and installs the holder as root. The
 * histogram metric passed in picks the node type, the cell renderer and whether a value column
 * appears. Tree options, time settings and scaled settings all come from the same hotspots
 * settings object, and node filter changes are forwarded to the EventsView.
 */
package com.zendeno.frontend.calltree.view;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.nodes.Node2;
import com.zendeno.view.settings.JfrHotspotsSettings;
import com.zendeno.view.settings.ScaledViewSettings;
import com.zendeno.view.settings.TimeViewSettings;
import com.zendeno.common.settings.view.TreeViewOptions;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.calltree.request.PayloadList;
import com.zendeno.core.snapshot.NodeTreeResponse;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.settings3.HistogramMetric;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.frontend.calltree.legend.NodeContextMenu;
import com.zendeno.frontend.d.b.thread.ThreadSelection;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.analysis.views.ActionContext;
import com.zendeno.frontend.analysis.views.TreeNodeItem;
import com.zendeno.frontend.callstack.view.AbstractCallTreeView;
import com.zendeno.frontend.callstack.view.CallTreeNodeText;
import com.zendeno.frontend.views.common.multi.MultiSelectionView;
import com.zendeno.frontend.toolbar.actions.CommonNamedRecordingAction;
import com.zendeno.frontend.calltree2.CallTreeActionBinder;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.ThreadSelectionManager;
import com.zendeno.frontend.calltree2.ThreadTreeColumns;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.calltree2.ThreadTreePanel;
import com.zendeno.frontend.calltree.actions.ResetRootAction;
import com.zendeno.frontend.eventcalc.EventsView;
import com.zendeno.frontend.allocation3.AllocationInfoView;
import com.zendeno.frontend.allocation3.AllocationTreeNode;

import java.util.List;
import java.util.function.Consumer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public abstract class AbstractHotspotTreePanel extends AbstractCallTreeView implements MultiSelectionView {
    private final EventsView frontend;
    private final HistogramMetric metric;
    /**
     * Created in initTree, so it is null until the tree has been initialized.
     */
    private ThreadSelectionManager selectionManager;
    /**
     * Created in initActions; its reset callback is empty, so resetting the root does nothing
     * beyond the base action.
     */
    private ResetRootAction resetAction;

    public AbstractHotspotTreePanel(EventsView frontend, HistogramMetric metric) {
        super(frontend.getViewContext());
        this.frontend = frontend;
        this.metric = metric;
    }

    protected EventsView getFrontend() {
        return frontend;
    }

    @Override
    protected void initActions() {
        super.initActions();
        resetAction = new ResetRootAction() {
            @Override
            protected void onRootReset() { }
        };
    }

    @Override
    protected void initTree() {
        // Assigned before delegating, so any call to getThreadSelectionManager made during base
        // tree setup sees the manager rather than null; the scope is fixed to running threads.
        selectionManager = new ThreadSelectionManager((FrontendContext) getContext(), CallTreeScope.RUNNING, false);
        super.initTree();
    }

    @Override
    public TreeViewOptions getTreeViewOptions() {
        // The EventsView derives the options from the current hotspots settings on each call, so a
        // settings change shows up the next time options are requested.
        return frontend.createTreeViewOptions(getHotspotsSettings());
    }

    public JfrHotspotsSettings getHotspotsSettings() {
        return getSettingsProvider().getSettings();
    }

    @Override
    protected ThreadSelectionManager getThreadSelectionManager() {
        return selectionManager;
    }

    @Override
    protected void reloadTree(boolean forceReload, boolean readOnly) { }

    @Override
    protected CommonNamedRecordingAction createRecordingAction() {
        // No recording action is created, which matches supportsRecording returning false.
        return null;
    }

    @Override
    public boolean supportsRecording() {
        return false;
    }

    @Override
    protected ViewFilterPanel createViewFilterPanel() {
        // No filter panel is created; the base view receives null here, as it does for the node
        // pane below.
        return null;
    }

    @Override
    protected Node2 createNodePane() {
        return null;
    }

    @Override
    public ResetRootAction getResetRootAction() {
        return resetAction;
    }

    @Override
    protected boolean isThreadSelectionShown() {
        return false;
    }

    @Override
    public StatisticsUnit getStatisticsUnit() {
        return frontend.getTimeUnit();
    }

    @Override
    protected void treeLoaded(boolean empty, CallTreeNode2 calltree, List<CallTreeNode2> threadList, List<ObjectLocation> addOns, boolean emptyPayload) { }

    @Override
    protected void requestPayloads(PayloadList payloadList, Consumer<NodeTreeResponse> consumer) { }

    @Override
    protected ThreadSelection getThreadSelection() {
        return threadSelection;
    }

    @Override
    protected boolean isThreadStatusSelectable() {
        return false;
    }

    @Override
    protected boolean isAggregationSelectable() {
        return false;
    }

    @Override
    protected boolean isExportable() {
        return false;
    }

    @Override
    protected boolean isCompareSupported() {
        return false;
    }

    @Override
    public void setSelectedNodeFilters(List<ItemDescriptor> selectedNodeFilters) {
        super.setSelectedNodeFilters(selectedNodeFilters);
        // Besides updating the base view, the same list goes to the EventsView, so it receives
        // every filter change made here, including the reset in displayResult.
        frontend.applyNodeFilters(selectedNodeFilters);
    }

    /**
     * Replaces the tree contents with a newly computed result; subclasses call it when their
     * background computation completes.
     */
    protected void displayResult(boolean isSelected, EventCountHolder holder) {
        // The status update is queued on the Swing event thread instead of running now, so it
        // happens after this method has swapped the tree.
        SwingUtils.runLater(this::updateStatus);

        clearTree();
        // Goes through the override above, so the EventsView filters are cleared as well.
        setSelectedNodeFilters(CallTreeContext.NO_FILTERS);
        // Selection is restored only when the caller reports the view as selected, and before the
        // new root is installed.
        if (isSelected) restoreSelection();

        // The holder is itself a call tree node, so it becomes the root directly.
        setRootNode(holder);
    }

    @Override
    protected CallTreeActionBinder createActionBinder() {
        return new FocusTrackingPanel(this, frontend);
    }

    @Override
    public boolean hasValueColumn() {
        // A value column is shown for every metric except EVENT_COUNT.
        return metric != HistogramMetric.EVENT_COUNT;
    }

    @Override
    public boolean supportsOutliers() {
        return false;
    }

    @Override
    public boolean supportsCallSites() {
        return false;
    }

    @Override
    public boolean supportsMerge() {
        return false;
    }

    @Override
    public CallTreeNode createNode(CallTreeNode2 child, ThreadTreeModel treeModel) {
        // Memory metrics get allocation nodes and all others get text nodes; keep this in step
        // with createCellRenderer, which picks AllocationInfoView for the same metric.
        return metric == HistogramMetric.MEMORY ? new AllocationTreeNode(child, treeModel): new CallTreeNodeText(child, treeModel);
    }

    @Override
    protected TreeCellRenderer createCellRenderer() {
        if (metric == HistogramMetric.MEMORY) {
            return new AllocationInfoView(this);
        } else {
            return super.createCellRenderer();
        }
    }

    @Override
    public boolean isMethodIgnored(String methodSignature) {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        // Always read-only, consistent with the disabled recording and the empty reloadTree.
        return true;
    }

    @Override
    public TreeNodeItem createNodeItem(DefaultMutableTreeNode node, List<ObjectLocation> nodeLocations, ActionContext context1) {
        return null;
    }

    @Override
    protected NodeContextMenu createContextMenu() {
        return new ThreadTreeColumns(this);
    }

    @Override
    protected boolean isEventBased() {
        return true;
    }

    @Override
    public TimeViewSettings getTimeViewSettings() {
        // The hotspots settings object also serves as time and scaled view settings, so one object
        // backs all three getters.
        return getHotspotsSettings();
    }

    @Override
    protected ThreadTreePanel createTreePanel() {
        // Each call to createActionBinder builds a new FocusTrackingPanel, so the tree panel
        // returned here is a fresh instance.
        return createActionBinder();
    }

    @Override
    public ScaledViewSettings getScaledViewSettings() {
        return getHotspotsSettings();
    }
}
