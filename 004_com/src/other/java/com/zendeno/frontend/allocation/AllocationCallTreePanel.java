/*
 * Shows a session's allocation call tree by sending tree queries to the backend and displaying the
 * matching results. refreshAllocations builds a SingleTreeParameter from the current view state,
 * keeps it as pendingRequest, and stores the id returned by sendQuery in lastRequestId.
 * profilingDataAvailable, registered for TreeResult in the constructor, shows only the result
 * carrying that id. The kept request later seeds histogram parameters, and the session settings
 * serve as tree options, data request and allocation-view switch. Both methods that touch the
 * request id are synchronized on the panel.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.backend.console.ConsoleInput;
import com.zendeno.backend.settings.DataSettings;
import com.zendeno.backend.settings.SessionSettings;
import com.zendeno.backend.settings.TreeOptions;
import com.zendeno.core.calltree.HistogramBuilder;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.config.data.ContentElement;
import com.zendeno.core.config.data.DataNotification;
import com.zendeno.core.comm.request.LineQuery;
import com.zendeno.core.config.request.parameters.HistogramParameter;
import com.zendeno.core.config.request.parameters.SingleTreeParameter;
import com.zendeno.core.config.results.TreeResult;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.MessageOptions;
import com.zendeno.frontend.tree.legend.ColumnModel;
import com.zendeno.frontend.display.base.legend.LegendBuilder;
import com.zendeno.frontend.monitor.settings.AbstractSettingsDialog;
import com.zendeno.frontend.monitor.settings.AllocationCallTreeSettings;
import com.zendeno.frontend.monitor.settings.ValueSelector;
import com.zendeno.frontend.views.ViewHost;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.views.common.ToolbarModel;
import com.zendeno.frontend.views.common.calltree2.CallTreeComponent;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.HotSpotConfig;
import com.zendeno.frontend.calltree2.ThreadTreeMemento;
import com.zendeno.frontend.tree.action.SetAsRootAction;
import com.zendeno.frontend.views.common.calltree2.actions.ViewToolbar;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.views.common.details.RowHandler;
import com.zendeno.frontend.actions3.AllocationsView;
import com.zendeno.frontend.views.common.navigation.items.TreeAction;

import java.util.List;
import java.util.Properties;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class AllocationCallTreePanel extends TreeViewPanel implements ContentElement, CallTreeContext {
    /**
     * Id of the most recent tree query; -1 means none has been sent since construction or
     * clearState, and responses with any other id are dropped.
     */
    private int lastRequestId = -1;
    /**
     * Created lazily by getDataNavigator and closed, but not discarded, when the panel is hidden.
     */
    private AllocationCallTreeSettings detailsPanel;
    /**
     * Created in initActions, placed on the toolbar and disabled by clearState.
     */
    private SetAsRootAction allocationTreeModel;
    /**
     * Last tree request sent, reused by createParameter to build histogram parameters.
     */
    private SingleTreeParameter pendingRequest;

    public AllocationCallTreePanel(ViewHost host, AllocationCallTreeView view) {
        super(host, view);
        setViewType(ViewType.ALLOCATION_CALL_TREE);
        // Registers this panel with the backend to receive TreeResult notifications.
        host.getMainWindow().getBackend().register(TreeResult.class, this);
    }

    @Override
    public boolean isLiveSession() {
        return false;
    }

    @Override
    public MessageOptions getMessageOptions(DefaultMutableTreeNode selectedNode) {
        return getNodeDetails(selectedNode);
    }

    @Override
    protected RowHandler getNodeDetailsView(CallTreeNode selectedNode) {
        return new SizeAllocationView(selectedNode, this, getSessionSettings().getDisplayOptions());
    }

    @Override
    public CommandType getQuickInfoCommandType() {
        return CommandType.QUICK_INFO_ALLOCATION_NODE;
    }

    @Override
    protected ColumnModel createColumnModel() {
        return new AllocationSummaryLayout(this);
    }

    @Override
    public void addExtraActions(List<TreeAction> actions) {
        super.addExtraActions(actions);
        addNodeIcons(actions);
    }

    @Override
    public SetAsRootAction getExportAction() {
        return allocationTreeModel;
    }

    @Override
    public ViewToolbar getToolbar() {
        return getTreeState().getToolbar();
    }

    @Override
    protected boolean usesTreeStateCache() {
        return true;
    }

    @Override
    public void refresh() {
        // Copies the current selection, the removed nodes and the sort mode into the tree state;
        // no query is sent here.
        getTreeState().setSelectedNodes(getSelectedNodes());
        getTreeState().setRemovedNodes(getPanelFactory().getRemovedNodes());
        getTreeState().setDefaultSort(getSettings().getSortMode());
    }

    @Override
    public List<FrameLocation> getSelectedNodes() {
        return getCurrentProbeList();
    }

    @Override
    protected HotSpotConfig updateActionsEnabled() {
        return null;
    }

    @Override
    protected long getMinDataVersion() {
        return 0;
    }

    @Override
    public AggregationLevel getRemovedNodes() {
        return getPanelFactory().getRemovedNodes();
    }

    @Override
    public TreeCellRenderer createCellRenderer() {
        return new AllocationDetailView(this);
    }

    @Override
    public boolean restoreFromProperties(Properties pendingRestory, ConsoleInput input) {
        // The restoring flag stays set while the superclass reads the properties and is cleared
        // only after a successful restore, before the tree is requested with the current state
        // recorded and limited to the selection.
        setRestoring(true);
        if (!super.restoreFromProperties(pendingRestory, input)) return false;
        setRestoring(false);
        refreshAllocations(true, true);
        refreshDataSourceOnLoad();
        return true;
    }

    public SessionSettings getSessionSettings() {
        return getSessionContext().getTreeSettings();
    }

    @Override
    public boolean isAllocationView() {
        // Session settings decide when present; otherwise the inherited answer is used.
        if(getSessionSettings() != null) {
            return getSessionSettings().isEnabled();
        } else {
            return super.isAllocationView();
        }
    }

    @Override
    public void clearState() {
        super.clearState();
        // Resetting the id means a response to a query sent before the reset is ignored.
        lastRequestId = -1;
        allocationTreeModel.setEnabled(false);
    }

    @Override
    public synchronized void profilingDataAvailable(DataNotification data) {
        super.profilingDataAvailable(data);
        // Late answers to superseded queries carry an older id and are skipped, so only the newest
        // request changes the tree.
        if (data.getRequestId() == lastRequestId) {
            clearPendingSelection();
            TreeResult result = (TreeResult)data.getPayload();
            showProfilingDataFiltered(result.getTree(), result.getRecords());
        }
    }

    @Override
    public AllocationNode getSelectedAllocationNode() {
        TreePath selPath = getTreeContainer().getPanel().getTree().getSelectionPath();
        // Returns null when nothing is selected; the selected row is cast to AllocationNode.
        if (selPath == null) return null;
        return (AllocationNode)selPath.getLastPathComponent();
    }

    @Override
    public boolean isRecordingEnabled() {
        return getSessionContext().getTreeSettings().isEnabled();
    }

    @Override
    protected void refreshIfLoaded() {
        refreshAllocations(false, true);
    }

    @Override
    public synchronized void refreshAllocations(boolean recordCurrentState, boolean limitToSelection) {
        refreshAllocations(recordCurrentState, limitToSelection, getCallTree());
    }

    public synchronized void refreshAllocations(boolean recordCurrentState, boolean limitToSelection, CallTreeNode2 rootNode) {
        MainWindow mw = (MainWindow)getMainWindow();
        // Without a connected backend nothing is sent, and both pendingRequest and lastRequestId
        // keep their previous values.
        if (!mw.getBackend().isConnected())
            return;
        // The request combines the allocation and call tree modes, the root, the selected path
        // key, the allocation root, the filter mode for the given selection flag, the selected
        // nodes and the value selector.
        pendingRequest = (SingleTreeParameter) new SingleTreeParameter(recordCurrentState, getAllocationMode(), getCallTreeMode(),
                rootNode, getSelectedPathKey(), getAllocationRoot(), getFilterMode(limitToSelection), getSelectedNodes()).setValueSelector(getValueSelector());
        // configureSettings adds the value filter and advanced options before the query is sent;
        // profilingDataAvailable matches incoming results against the returned id.
        lastRequestId = mw.getBackend().sendQuery(configureSettings(pendingRequest));
    }

    @Override
    public boolean isAggregatedView() {
        return false;
    }

    @Override
    public boolean isMergedView() {
        return false;
    }

    @Override
    protected void initActions() {
        super.initActions();
        allocationTreeModel = new SetAsRootAction();
    }

    @Override
    protected void addToolbarItems(ToolBarBuilder toolBar) {
        super.addToolbarItems(toolBar);

        toolBar.add(allocationTreeModel, ToolBarBuilder.DEFAULT_POSITION);
        toolBar.add(getToolbar(), ToolBarBuilder.DEFAULT_POSITION);
        toolBar.addSeparator(ToolBarBuilder.DEFAULT_POSITION + 1);
    }

    @Override
    public ValueSelector getDataNavigator() {
        // Built only once settings are available, so it may return null before that.
        if (detailsPanel == null && isSettingsAvailable()) detailsPanel = new AllocationCallTreeSettings((MainWindow)getMainWindow(), true);
        return detailsPanel;
    }

    @Override
    public void onHide() {
        super.onHide();

        if(detailsPanel != null) {
            detailsPanel.close();
        }
    }

    @Override
    protected int fetchNodeData(CallTreeNode node, int startRow, int count) {
        // Requests count rows starting at startRow under the node's path and returns the backend's
        // result for that line query.
        LineQuery query = new LineQuery(getNodePath(node), count, startRow);
        return ((MainWindow)getMainWindow()).getBackend().sendLineQuery(query);
    }

    @Override
    public void reloadData() {
        // A reload neither records the current state nor limits the result to the selection.
        refreshAllocations(false, false);
    }

    @Override
    public CallTreeComponent createTreeView(JTree tree) {
        return new AllocationTree(this, tree);
    }

    @Override
    protected ThreadTreeMemento createDataSource() {
        return new AllocationMonitorMemento(this);
    }

    @Override
    protected void applyDataSource(ThreadTreeMemento dataSource) {
        super.applyDataSource(dataSource);
        // After the memento is applied, the tree is requested again, rooted at the memento's call
        // tree instead of the panel's current one.
        refreshAllocations(false, false, dataSource.getCallTree());
    }

    @Override
    public CallTreeContext getTreeSettings() {
        // The panel itself acts as its own tree settings context.
        return this;
    }

    @Override
    protected boolean usesAsyncDetails() {
        return true;
    }

    @Override
    protected boolean supportsLegend() {
        return false;
    }

    @Override
    public HistogramParameter createParameter(AllocationsView view, List<FrameLocation> nodeIds) {
        // Builds the histogram from the last sent tree request together with the given nodes and
        // the view's allocation tree.
        return new HistogramBuilder(getFrontendServices(), null).build(pendingRequest, nodeIds, view.getAllocationTree());
    }

    @Override
    protected ToolbarModel createToolbarModel() {
        return new LegendBuilder(((MainWindow)getMainWindow()));
    }

    @Override
    public TreeOptions getTreeOptions() {
        // Both the tree options and the data request are the session's tree settings.
        return getSessionSettings();
    }

    @Override
    public DataSettings createDataRequest() {
        return getSessionSettings();
    }

    @Override
    public AbstractSettingsDialog getSettingsDialog() {
        return getDataNavigator();
    }
}
