/*
 * Base class for call tree views that load tree data on demand. Refreshes go through the abstract
 * requestNodeTree, and per-node requests go through sendRequest with a PayloadList built from the
 * node key. Building runs in order: preBuild creates the SetRootAction kept in filterBar,
 * buildComponents creates the warning panel, and addComponents docks it. So resetCursor,
 * addLayoutEntries and getSettings need preBuild to have run first. One CallTreeMemento, made by
 * createSelectionModel, serves as selection model and memento. Refreshes are skipped while
 * suspended, paused or disconnected.
 */
package com.zendeno.frontend.callstack.view;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.core.calltree.request.PayloadList;
import com.zendeno.core.snapshot.NodeTreeResponse;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.analysis.views.NodeAction;
import com.zendeno.frontend.sections.callstack.calltree.CallTreeNode;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.sections.callstack.calltree.ParameterBuilder;
import com.zendeno.frontend.calltree2.RemovalDisplayPanel;
import com.zendeno.frontend.calltree2.ThreadSelectionManager;
import com.zendeno.frontend.calltree2.ThreadTreeMemento;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.calltree2.ThreadTreeView;
import com.zendeno.frontend.calltree.actions.SetRootAction;
import com.zendeno.frontend.noderemoval.RemovalPlan;
import com.zendeno.frontend.callstack.nodes.AbstractProfilingView;
import com.zendeno.frontend.callstack.nodes.ThreadTreeTimeMemento;
import com.zendeno.frontend.callstack.nodes.WarningPanel;
import com.zendeno.frontend.toolbar.actions.CommonNamedRecordingAction;
import com.zendeno.frontend.ui.stats.AbstractStatsNode;
import com.zendeno.frontend.settings3.CallTreeSettingsDialog;
import com.zendeno.frontend.calltree.legend.CostItem;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.frontend.d.display.ViewFilterType;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.ui.display.tree.DataTreeNode;
import com.zendeno.frontend.calltree.legend.NodeContextMenu;
import com.zendeno.settings3.ExportFormat;
import com.zendeno.view.settings.ScaledViewSettings;
import com.zendeno.view.settings.TimeViewSettings;
import com.zendeno.display.units.TimeScale;

import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

/**
 * A base class for call tree views.
 */
public abstract class AbstractCallTreeView extends AbstractProfilingView implements CallTreeView {
    /**
     * Created in preBuild, disabled by resetCursor, placed in the layout menu and returned by
     * getSettings; it is null before preBuild.
     */
    private SetRootAction filterBar;
    /**
     * Null until buildComponents runs; addComponents and onActivate assume it exists.
     */
    private WarningPanel warningPanel;

    public AbstractCallTreeView(AbstractSection hotSpots) {
        super(hotSpots);
    }

    protected WarningPanel getWarningPanel() {
        return warningPanel;
    }

    @Override
    public void resetCursor() {
        super.resetCursor();
        // Throws NullPointerException if called before preBuild has created filterBar.
        filterBar.setEnabled(false);
    }

    @Override
    public void navigateToNode(DefaultMutableTreeNode node) {
        // Only DataTreeNode instances are handed to the navigator; any other node type is ignored.
        if (node instanceof DataTreeNode) {
            getNavigator().navigateToNode(node);
        }
    }

    @Override
    public TimeViewSettings getProfilingData() {
        return getEventBus().getTimeViewSettings();
    }

    @Override
    public void onActivate() {
        super.onActivate();
        // Each activation calls reset() on the warning panel after the inherited activation work.
        warningPanel.reset();
    }

    @Override
    protected void refreshView() {
        // A plain view refresh forces the totals request but not a new node tree.
        requestRefresh(false, true);
    }

    /**
     * Example: requestRefresh(false, true) passes the current root node and forces totals, so
     * preserveSelection is false. With forceNodeTreeRequest true, the root passed is null.
     * preserveSelection is true only when neither flag is set. Synchronized on the same monitor as
     * requestNodeData.
     */
    public synchronized void requestRefresh(boolean forceNodeTreeRequest, boolean forceTotalsRequest) {
        if (isRefreshSuspended()) {
            return;
        }
        // The owner is cast to FrontendContext; nothing is requested while its connection is
        // inactive or updates are paused.
        if (!((FrontendContext)getOwner()).getConnection().isActive() || isUpdatePaused()) {
            return;
        }
        requestNodeTree(forceTotalsRequest, forceNodeTreeRequest ? null : getRootNode(),
          getNodePath(),
          null, !forceTotalsRequest && !forceNodeTreeRequest);
    }

    @Override
    public void updateThreadSelection() {
        // Hands the thread selection manager the current node list, the hot spot type's removal
        // plan and the class filter text, in that order.
        ThreadSelectionManager selectionManager = getThreadSelectionManager();
        selectionManager.setThreadList(getNodes());
        selectionManager.setFilter(getHotSpotType().getRemovalPlan());
        selectionManager.setFilterText(getSelectedClassName());
    }

    private String getSelectedClassName() {
        ViewFilterPanel filterPanel = getFilterPanel();
        // Filter text counts only when a filter panel exists and is set to the CLASSES view type;
        // otherwise an empty string is returned.
        if (filterPanel != null && filterPanel.getViewType() == ViewFilterType.CLASSES) {
            return filterPanel.getFilterText();
        }
        return "";
    }

    @Override
    public List<ObjectLocation> getNodes() {
        return collectNodes();
    }

    @Override
    public RemovalPlan getRemovedNodes() {
        return getHotSpotType().getRemovalPlan();
    }

    /**
     * Callers pass a null currentNodeTreeNode when a fresh tree is forced, and null
     * snapshotTreeNode and nodeNames lists when no path or names apply.
     */
    protected abstract void requestNodeTree(boolean forceTotalsRequest,
                               CallTreeNode2 currentNodeTreeNode,
                               List<CallTreeNode2> snapshotTreeNode,
                               List<ObjectLocation> nodeNames,
                               boolean preserveSelection);

    protected abstract void sendRequest(PayloadList currentRequest, Consumer<NodeTreeResponse> callback);

    @Override
    protected void onRecordingStarted() {
        super.onRecordingStarted();
        // When recording starts, the path entries of every tree view's model are cleared after the
        // inherited handling.
        for (ThreadTreeView threadTreeView : getTreeViewManager().getViews()) {
            threadTreeView.getModel().clearPathEntries();
        }
    }

    @Override
    public boolean export(Properties properties, ExportFormat format) {
        // Freeze the currently displayed tree during the export.
        setFrozen(true);
        if (!super.export(properties, format)) {
            return false;
        } else {
            // On a successful export the view is unfrozen, then a refresh with forced totals is
            // requested, and then the previous selection is restored.
            setFrozen(false);
            requestRefresh(false, true);
            restoreSelection();
            return true;
        }
    }

    @Override
    public CostItem getCostItem(DefaultMutableTreeNode node) {
        return toCostItem(node);
    }

    @Override
    protected AbstractStatsNode createStatsNode(CallTreeNode callTreeNode) {
        // The time scale from the profiling data is cast to TimeScale, so a different scale type
        // throws ClassCastException here.
        CallTreeStatisticsProvider provider = new CallTreeStatisticsProvider(callTreeNode, this,
          (TimeScale) getProfilingData().getTimeScale());
        return provider;
    }

    @Override
    protected void addParameters(List<ItemDescriptor> parameters) {
        super.addParameters(parameters);
        // The parameters list gets the node parameters for the current nodes, then the methods
        // removed by the hot spot type's removal plan.
        ParameterBuilder.addNodeParameters(parameters, getNodes(), getSessionContext());
        RemovalDisplayPanel.addRemovedMethods(parameters, getHotSpotType().getRemovalPlan());
    }

    @Override
    protected void preBuild() {
        super.preBuild();
        // filterBar must exist before the layout menu is built, so it is created here, ahead of
        // the component and menu steps.
        filterBar = new SetRootAction();
    }

    @Override
    protected void buildComponents() {
        super.buildComponents();
        // Subclasses can supply a different panel by overriding createWarningPanel.
        warningPanel = createWarningPanel();
    }


    protected WarningPanel createWarningPanel() {
        return new WarningPanel((FrontendContext) getOwner());
    }

    @Override
    protected void addComponents() {
        super.addComponents();
        warningPanel.addToPanel(this);
    }

    @Override
    protected void addMenuActions(MenuBuilder builder) {
        super.addMenuActions(builder);
        CommonNamedRecordingAction recorder = getRecorder();
        if (recorder != null) {
            // The recorder is optional; when it is null, neither the menu nor the toolbar gets an
            // entry or spacer for it.
            builder.addAction(recorder, belowDefaultLayer);
            builder.addSpacer(belowDefaultLayer);
        }
    }

    @Override
    protected void addLayoutEntries(MenuBuilder mainMenuBuilder) {
        // The set-root action is added before the inherited layout entries.
        mainMenuBuilder.addAction(filterBar, MenuBuilder.PRIORITY_MEDIUM);
        super.addLayoutEntries(mainMenuBuilder);
    }

    @Override
    protected void addToolBarActions(ToolBarBuilder builder) {
        super.addToolBarActions(builder);
        CommonNamedRecordingAction recorder = getRecorder();
        if (recorder != null) {
            builder.addPlainButton(recorder, ToolBarBuilder.PRIORITY_LOW);
            builder.appendSpacer(ToolBarBuilder.PRIORITY_LOW);
        }
    }

    @Override
    public SetRootAction getSettings() {
        return filterBar;
    }

    @Override
    public ViewPanel.ViewDataSource<CallTreeSettingsDialog> createDataSource() {
        // Each call of the returned source builds a new settings dialog for the owner, cast to
        // FrontendContext.
        return () -> new CallTreeSettingsDialog((FrontendContext) getOwner());
    }

    @Override
    protected NodeContextMenu createContextMenu() {
        return new CallTreeDetails(this);
    }

    @Override
    public TreeCellRenderer createCellRenderer() {
        return new CallTreeLegend(this);
    }

    @Override
    public boolean supportsSelection() {
        // Returns false for every call tree view built on this class.
        return false;
    }

    @Override
    public CallTreeView getCallTreeView() {
        return this;
    }

    @Override
    protected boolean usesNodeRequests() {
        return true;
    }

    @Override
    protected synchronized void requestNodeData(CallTreeNode node, int kind, int mode, Consumer<NodeTreeResponse> callback) {
        // The PayloadList gets the node key, then mode, then kind; the order differs from this
        // method's parameters.
        sendRequest(new PayloadList(getNodeKey(node), mode, kind), callback);
    }

    @Override
    protected void initModel(ThreadTreeModel treeModel) {
        super.initModel(treeModel);
    }

    @Override
    protected boolean isThresholdEnabled() {
        // Threshold use and its percentage both come from the time view settings on the event bus.
        return getProfilingData().isUsePercentageThreshold();
    }

    @Override
    protected float getThreshold() {
        return getProfilingData().getPercentageThreshold();
    }

    @Override
    protected boolean isThresholdSupported() {
        return true;
    }

    @Override
    protected ThreadTreeTimeMemento createSelectionModel() {
        // Creating a CallTreeMemento here is what lets refreshComponents cast the inherited
        // selection model.
        return new CallTreeMemento(this);
    }

    public CallTreeMemento refreshComponents() {
        // Throws ClassCastException if createSelectionModel is overridden to return another
        // memento type.
        return (CallTreeMemento) super.getSelectionModel();
    }

    @Override
    protected void applyMemento(ThreadTreeMemento selectionConfig) {
        super.applyMemento(selectionConfig);
        // After the inherited restore, a node tree is requested rooted at the saved selected node,
        // with no path, no names and no selection preserving.
        requestNodeTree(false, selectionConfig.getSelectedNode(), null, null, false);
    }

    @Override
    protected boolean supportsNodeRemoval() {
        return true;
    }

    @Override
    protected boolean isFlatTree() {
        return false;
    }

    @Override
    public void addNodeActions(List<NodeAction> nodeActions) {
        registerNodeActions(nodeActions);
    }

    @Override
    public ThreadTreeTimeMemento getSelectionModel() {
        // Returns the same CallTreeMemento instance that getMemento returns.
        return refreshComponents();
    }

    @Override
    public ScaledViewSettings getScaledViewSettings() {
        return getProfilingData();
    }

    @Override
    public ThreadTreeMemento getMemento() {
        return refreshComponents();
    }

    @Override
    protected ThreadTreeMemento createMemento() {
        // Delegates to createSelectionModel, so the memento and the selection model are created
        // the same way.
        return createSelectionModel();
    }

}
