/*
 * Shows the allocation call tree for a memory section and fetches its data from the profiled
 * session. reload and restoreState both go through reloadFrom, which builds a
 * LimitedAllocTreeRequest, keeps it as pendingRequest, sends it as an ALLOCATION_UPDATE command
 * and applies the ObjectSizeData response. createRequest later reuses that stored request.
 * Expanding a node sends EXPAND_ALLOCATION_NODE with filters built from the node. The event bus's
 * cumulate settings serve as view settings, allocation session and object-tracking switch. The
 * set-root action created in initComponents is returned by getSettings, added to the menu and
 * disabled in resetCursor.
 */
package com.zendeno.frontend.allocation3;

import com.zendeno.core.alloctree.LimitedAllocTreeRequest;
import com.zendeno.core.alloctree.TreeViewRequest;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.calltree.request.PayloadList;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.snapshot.NodeTreeResponse;
import com.zendeno.core.snapshot.ObjectSizeData;
import com.zendeno.core.tree.ProfileTreeBuilder;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.analysis.views.AllocationsView;
import com.zendeno.frontend.sections.common.analysis.views.AnalysisEntry;
import com.zendeno.frontend.bookmarks.GlobalFilterView;
import com.zendeno.frontend.calltree.actions.ResetRootAction;
import com.zendeno.frontend.calltree.actions.SetRootAction;
import com.zendeno.frontend.calltree.legend.ClassesFilterView;
import com.zendeno.frontend.calltree.legend.NodeContextMenu;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.HotSpotConfig;
import com.zendeno.frontend.calltree2.ThreadTreeMemento;
import com.zendeno.frontend.d.display.DetailProvider;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.noderemoval.RemovalPlan;
import com.zendeno.frontend.sections.MemorySection;
import com.zendeno.frontend.sections.ViewType;
import com.zendeno.frontend.settings3.AllocationCallTreeSettingsPanel;
import com.zendeno.frontend.ui.stats.AbstractStatsNode;
import com.zendeno.settings3.ExportFormat;
import com.zendeno.view.CumulateSettings;
import com.zendeno.view.settings.DiffViewSettings;
import com.zendeno.view.settings.ScaledViewSettings;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;

import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class AllocationCallTreePanel extends AllocationViewBase
        implements CallTreeView
{
    /**
     * Created in initComponents; addMenuItems, resetCursor and getSettings rely on it being set by
     * then.
     */
    private SetRootAction allocationTree;

    /**
     * Holds the last request built by reloadFrom and stays null until the first reload while
     * connected. createRequest hands it to buildFlagged.
     */
    private LimitedAllocTreeRequest pendingRequest;

    public AllocationCallTreePanel(MemorySection memorySection,
                                   AllocationCallTreeView view) {
        super(memorySection, view);
        // Uses the same view type that is passed along with each update command in reloadFrom.
        setViewType(ViewType.ALLOCATION_CALL_TREE);
    }

    @Override
    public boolean isTracking() {
        return false;
    }

    @Override
    public DetailProvider getDetailProvider(DefaultMutableTreeNode n) {
        return findDetailProvider(n);
    }

    @Override
    protected AbstractStatsNode createStatsNode(CallTreeNode parent) {
        // Each stats node takes its mode from the cumulate settings current at creation time.
        return new SizeAllocationTreeModel(parent, this, refreshView().getStatsMode());
    }

    @Override
    public CommandType getQuickInfoCommand() {
        return CommandType.QUICK_INFO_ALLOCATION_NODE;
    }

    @Override
    protected NodeContextMenu createContextMenu() {
        return new AllocationNodeContextMenu(this);
    }

    @Override
    public void setNodes(List<AnalysisEntry> nodes) {
        super.setNodes(nodes);
        // The list is filled from the same entries after the inherited handling has run.
        populateList(nodes);
    }

    @Override
    public SetRootAction getSettings() {
        return allocationTree;
    }

    @Override
    public ResetRootAction getSiteFilter() {
        return getContext().getResetRootAction();
    }

    @Override
    protected boolean isSummaryEnabled() {
        return true;
    }

    @Override
    public void refresh3() {
        // Copies this panel's nodes, the hot-spot type's removal plan and the tree's selected
        // paths into the shared context.
        getContext().setNodes(getNodes());
        getContext().setRemovalPlan(getHotSpotType().getRemovalPlan());
        getContext().setSelectedPaths(getTree().getSelectedPaths());
    }

    @Override
    public List<ObjectLocation> getNodes() {
        return collectNodes();
    }

    @Override
    protected HotSpotConfig createHotSpotConfig() {
        // No hot-spot configuration is used here; supportsHotSpots and isHotSpotEnabled also
        // answer false.
        return null;
    }

    @Override
    protected long getTimestamp() {
        return 0L;
    }

    @Override
    public RemovalPlan getRemovalPlan() {
        return getHotSpotType().getRemovalPlan();
    }

    @Override
    public TreeCellRenderer createTreeRenderer() {
        return new AllocationInfoView(this);
    }

    @Override
    public boolean loadState(Properties properties, ExportFormat exportFormat) {
        // The panel is marked pending while inherited state loads. If that load fails, the method
        // returns false before the flag is cleared and no reload happens.
        setPending(true);
        if (!super.loadState(properties, exportFormat)) {
            return false;
        }
        setPending(false);
        // After a successful load, a full reload with visual refresh is requested before the nodes
        // are refreshed.
        reload(true, true);

        refreshNodes();

        return true;
    }

    public CumulateSettings refreshView() {
        return getEventBus().getCumulateSettings();
    }

    @Override
    public boolean isObjectTrackingEnabled() {
        // The cumulate settings are checked for null here, and the inherited answer is used when
        // they are absent.
        if (refreshView() != null) {
            return refreshView().isCumulated();
        }
        else {
            return super.isObjectTrackingEnabled();
        }
    }

    @Override
    public void resetCursor() {
        super.resetCursor();
        // The set-root action is disabled on every cursor reset, on top of the inherited reset.
        allocationTree.setEnabled(false);
    }

    @Override
    public AllocationTreeNode getSelectedNode() {
        TreePath selectionPath = getTreeContainer().getTreeWrapper().getTree().getSelectionPath();
        // With nothing selected the result is null. Otherwise the last path component is cast to
        // AllocationTreeNode.
        if (selectionPath == null) {
            return null;
        }
        return (AllocationTreeNode)selectionPath.getLastPathComponent();
    }

    @Override
    public boolean isCumulative() {
        return getEventBus().getCumulateSettings().isCumulated();
    }

    @Override
    protected void reloadSettings() {
        // A settings change reloads with py false but still refreshes visually.
        reload(false, true);
    }

    @Override
    public synchronized void reload(boolean py, boolean visuallyReload) {
        // Uses getCallTree as the starting node for the reload.
        reloadFrom(py, visuallyReload, getCallTree());
    }

    /**
     * Synchronized together with reload, so building and storing pendingRequest cannot interleave
     * between two callers.
     */
    public synchronized void reloadFrom(boolean py, boolean visuallyReload, CallTreeNode2 selectedNode) {
        FrontendContext context = (FrontendContext)getOwner();
        // Without a live connection nothing is sent, and pendingRequest keeps its previous value.
        if (!context.getConnection().isConnected()) {
            return;
        }
        // pendingRequest is replaced before sending, so createRequest sees this request even
        // before its response arrives.
        pendingRequest = (LimitedAllocTreeRequest)new LimitedAllocTreeRequest(py, getAggregation(), getLivenessMode(),
                selectedNode, getOptions(), getNodeFilter(), createExtraFilter(visuallyReload), getNodes())
                .setMode(getTreeType());
        // applyConfig adds the group-by and sort order. The callback first applies the response as
        // a whole, then the root node and entries taken from it.
        context.getExecutor().execute(CommandType.ALLOCATION_UPDATE, applyConfig(pendingRequest),
                ViewType.ALLOCATION_CALL_TREE, ObjectSizeData.class, response -> {
            applyResponse(response);
            applyResult(response.getRootNode(), response.getEntries());
        });
    }

    @Override
    public boolean isDiffEnabled() {
        return false;
    }

    @Override
    public boolean isHotSpotEnabled() {
        return false;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        allocationTree = new SetRootAction();
    }

    @Override
    protected void addMenuItems(MenuBuilder menu) {
        super.addMenuItems(menu);
        // The set-root and site-filter actions share one priority, with a spacer placed just after
        // them.
        menu.addAction(allocationTree, MenuBuilder.PRIORITY_MEDIUM);
        menu.addAction(getSiteFilter(), MenuBuilder.PRIORITY_MEDIUM);
        menu.addSpacer(MenuBuilder.PRIORITY_MEDIUM + 1);
    }

    @Override
    public ViewPanel.ViewDataSource<AllocationCallTreeSettingsPanel> createDataSource() {
        // Each request to the data source builds a fresh settings panel.
        return () -> new AllocationCallTreeSettingsPanel((FrontendContext)getOwner(), true);
    }

    @Override
    protected void expandNode(CallTreeNode n, int layers, int maxChildren,
                              Consumer<NodeTreeResponse> consumer) {
        // Asks for at most maxChildren children over the given number of layers, restricted by the
        // filters built for n.
        PayloadList payloadList = new PayloadList(buildFilters(n), maxChildren, layers);
        ((FrontendContext)getOwner()).getExecutor().execute(CommandType.EXPAND_ALLOCATION_NODE, payloadList,
                NodeTreeResponse.class, consumer);
    }

    @Override
    protected ThreadTreeMemento createMemento() {
        return new AllocationMonitorMemento(this);
    }

    @Override
    protected void restoreState(ThreadTreeMemento memento) {
        super.restoreState(memento);
        // After the inherited restore, reloads starting at the memento's selected node, with py
        // false and no visual refresh.
        reloadFrom(false, false, memento.getSelectedNode());
    }

    @Override
    public CallTreeView asCallTreeView() {
        return this;
    }

    @Override
    protected boolean supportsCallTree() {
        return true;
    }

    @Override
    protected boolean supportsHotSpots() {
        return false;
    }

    @Override
    public TreeViewRequest createRequest(AllocationsView dataSource, List<ObjectLocation> nodes) {
        ProfileTreeBuilder builder = new ProfileTreeBuilder(getConfig(), null);
        // The builder combines the last pending request with the given nodes and the data source's
        // query.
        return builder.buildFlagged(pendingRequest, nodes, dataSource.query());
    }

    @Override
    protected GlobalFilterView createFilterView() {
        return new ClassesFilterView((FrontendContext)getOwner());
    }

    @Override
    public DiffViewSettings getAllocationSession() {
        return refreshView();
    }

    @Override
    public ScaledViewSettings getViewSettings() {
        return refreshView();
    }
}
