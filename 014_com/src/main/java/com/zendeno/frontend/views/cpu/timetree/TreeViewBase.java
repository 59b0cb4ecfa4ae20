/*
 * Abstract base for CPU time tree views. It wires the shared toolbar, the analyze menu and the
 * recording warning panel into the view's menus and toolbar, and it takes its settings from the
 * session's call tree settings. Loading goes through refresh, which calls the subclass's
 * loadNodes, while node requests go through requestNodes to the subclass's executeFilterRequest.
 * The no-argument refresh pushes the current root path, removed nodes and class filter into the
 * run control data provider. The toolbar and the analyze menu are created in createComponents and
 * the warning panel in initialize, so methods that use them need those steps to have run first.
 */
package com.zendeno.frontend.views.cpu.timetree;

import com.welneria.framework.gui.layout.PanelLayout;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.export.ExportFormat;
import com.zendeno.config.view.CallTreeSettings;
import com.zendeno.view.PercentageBarSettings;
import com.zendeno.view.config.option.TimeUnit2;
import com.zendeno.core.calltree.CallPathEntry;
import com.zendeno.core.calltree.CallStackNode;
import com.zendeno.core.data.AgentCommand;
import com.zendeno.core.recording.CallFilterRequest;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.viewsettings.AbstractTreeViewSettings;
import com.zendeno.frontend.options.treeview.CallTreeViewSettings;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.widgets.DetailProvider;
import com.zendeno.frontend.widgets.ViewFilterType;
import com.zendeno.frontend.calltree.ContextMenu;
import com.zendeno.frontend.calltree.TimedNode;
import com.zendeno.frontend.treeview.TreeViewMode;
import com.zendeno.frontend.treeview.TreeViewModeCombo;
import com.zendeno.frontend.views2.CpuViewBase;
import com.zendeno.frontend.views.cpu.analysis.AnalysisTarget;
import com.zendeno.frontend.analysis.actions.AnalysisAction;
import com.zendeno.frontend.analysis.actions.AnalyzeMenu;
import com.zendeno.frontend.calltree2.AbstractCallTreeEntry;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.views.cpu.calltree.CallTreeModel;
import com.zendeno.frontend.views.cpu.calltree.CallTreeNode;
import com.zendeno.frontend.views.cpu.calltree.NodeActionHandler;
import com.zendeno.frontend.calltree2.ProbeRunControl;
import com.zendeno.frontend.calltree2.RemovedNodesPanel;
import com.zendeno.frontend.calltree2.ResetRootPanel;
import com.zendeno.frontend.calltree2.StatsAction;
import com.zendeno.frontend.views.cpu.calltree.TreeController;
import com.zendeno.frontend.views.cpu.calltree.TreeMemento;
import com.zendeno.frontend.views.cpu.calltree.removal.RemovedNodes;
import com.zendeno.frontend.views.cpu.calltree.toolbar.ToolbarPanel;
import com.zendeno.frontend.viewselector.toolbar.RecordAction;
import com.zendeno.frontend.threadtree.AbstractTimeView;
import com.zendeno.frontend.threadtree.RecordingWarningPanel;
import com.zendeno.frontend.threadtree.ThreadTreeMemento;

import java.util.List;
import java.util.Properties;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public abstract class TreeViewBase extends AbstractTimeView
        implements CallTreeContext, ProbeRunControl.DataSource, AnalysisTarget {

    private ToolbarPanel toolbar;
    private AnalyzeMenu viewOptions;
    /**
     * Starts as TREE and is set back to TREE by resetViewState; while it is TREE_MAP, fillViewMenu
     * leaves out the toolbar, root button and analyze menu entries.
     */
    private TreeViewMode viewMode = TreeViewMode.TREE;
    private RecordingWarningPanel warningPanel;

    public TreeViewBase(CpuViewBase cpuViews) {
        super(cpuViews);
    }

    /**
     * Returns the warning panel, which is null until initialize has run.
     */
    protected RecordingWarningPanel createSortActions() {
        return warningPanel;
    }

    /**
     * Disables the analyze menu and toolbar after the inherited deactivation, so both must already
     * exist.
     */
    @Override
    public void onDeactivated() {
        super.onDeactivated();

        viewOptions.setEnabled(false);
        toolbar.setEnabled(false);
    }

    @Override
    public void showDetails(DefaultMutableTreeNode node) {
        if (node instanceof TimedNode) {
            getDetailsController().display(node);
        }
    }

    /**
     * Reads the call tree settings from the session configuration each time it is called; the
     * unit, compact mode, offset and table spec all come from here.
     */
    @Override
    public CallTreeSettings updateButtonStates() {
        return ((SessionFrame) getFrame()).getSessionConf().getCallTreeSettings();
    }

    /**
     * Puts the view mode back to TREE before the inherited reset, clears the analyze menu
     * selection, and hides and re-arms the warning panel.
     */
    @Override
    public void resetViewState() {
        viewMode = TreeViewMode.TREE;
        super.resetViewState();
        viewOptions.resetSelection();
        warningPanel.reset();
    }

    @Override
    public void releaseViewState() {
        viewOptions.resetSelection();
        super.releaseViewState();
    }

    @Override
    protected void refreshTree() {
        refresh(false, true);
    }

    protected abstract PanelLayout createPanelLayout();

    /**
     * Does nothing while a tree load is running or the session controller is inactive. With
     * refreshDataSource set, null is passed instead of the selected call node data, so the load is
     * not anchored to the current selection. The selected path objects are passed either way.
     */
    public synchronized void refresh(boolean refreshDataSource, boolean refreshBackend) {
        if (!isTreeLoading() && ((SessionFrame) getFrame()).getController().isActive()) {
            loadNodes(refreshBackend, refreshDataSource ? null : getSelectedCallNodeData(), getSelectedPathObjects());
            return;
        }
    }

    @Override
    public void refresh() {
        ProbeRunControl dataProvider = getDataProvider();
        dataProvider.setRootPath(getNodes());
        dataProvider.setRemovedNodes(getToolbar().getRemovedNodes());
        dataProvider.setClassFilter(selectedClassName());
    }

    /**
     * Gives the filter text only when the view filter type is CLASSES; for any other filter type
     * it gives an empty string.
     */
    private String selectedClassName() {
        if (getViewFilter().getFilterType() == ViewFilterType.CLASSES) {
            return getViewFilter().getFilterText();
        }

        return "";
    }

    @Override
    public List<CallPathEntry> getNodes() {
        return getCurrentPathList();
    }

    @Override
    public RemovedNodes getSelection() {
        return getToolbar().getRemovedNodes();
    }

    protected abstract void loadNodes(boolean isReloading, CallStackNode call, List<CallStackNode> path);

    protected abstract int executeFilterRequest(CallFilterRequest request);

    protected abstract AgentCommand getAgentCommand();

    /**
     * After the inherited handling, clears the model of every StatsAction of the tree holder when
     * a new recording starts.
     */
    @Override
    protected void onRecordingStarted() {
        super.onRecordingStarted();
        for (StatsAction treeHolder : getTreeHolder().getActions()) {
            treeHolder.getModel().clear();
        }
    }

    /**
     * The restoring flag covers the inherited state load. After a successful load, the tree is
     * refreshed with a backend reload before the restored state is applied.
     */
    @Override
    public boolean loadState(Properties props, ExportFormat format) {
        setRestoring(true);
        if (!super.loadState(props, format)) return false;
        setRestoring(false);

        refresh(false, true);
        applyRestoredState();
        return true;
    }

    @Override
    public DetailProvider getDetailProvider(DefaultMutableTreeNode node) {
        return createDetailProvider(node);
    }

    /**
     * The unit from the call tree settings is cast to TimeUnit2, so the configured unit must be of
     * that type.
     */
    @Override
    protected AbstractCallTreeEntry createEntry(CallTreeNode node) {
        return new TimeTreeEntry(node, getAgentCommand(), (TimeUnit2) updateButtonStates().getUnit());
    }

    /**
     * The root section and then the removed methods are appended after the inherited summary rows.
     */
    @Override
    protected void addSummaryRows(List<ActionDescriptor> result) {
        super.addSummaryRows(result);

        ResetRootPanel.addRootSection(result, getNodes(), getRootSelection());
        RemovedNodesPanel.addRemovedMethods(result, getToolbar().getRemovedNodes());
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        toolbar = new ToolbarPanel();
        viewOptions = new AnalyzeMenu(this);
    }

    @Override
    protected void initialize() {
        super.initialize();

        warningPanel = new RecordingWarningPanel();
    }

    @Override
    protected void resetState() {
        super.resetState();

        warningPanel.attachTo(this);
    }

    /**
     * A record action, when present, goes first at BASE_ORDER with its own separator. The toolbar,
     * the root button and the analyze menu button share PRIORITY_NORMAL + 80 and are left out in
     * TREE_MAP mode.
     */
    @Override
    protected void fillViewMenu(MenuBuilder panels) {
        super.fillViewMenu(panels);

        RecordAction recordAction = getRecorder();
        if (recordAction != null) {
            panels.add(recordAction, BASE_ORDER);
            panels.addSeparator(BASE_ORDER);
        }

        if (viewMode != TreeViewMode.TREE_MAP) {
            panels.add(toolbar, MenuBuilder.PRIORITY_NORMAL + 80);
            panels.add(getRootButtonFactory(), MenuBuilder.PRIORITY_NORMAL + 80);
            panels.add(viewOptions.createMenuButton(), MenuBuilder.PRIORITY_NORMAL + 80);
            panels.addSeparator(MenuBuilder.PRIORITY_NORMAL + 80);
        }
    }

    /**
     * A record action, when present, is inserted at PRIORITY_HIGH + 30 followed by a spacer. The
     * analyze menu's toolbar button is always added at PRIORITY_NORMAL + 70.
     */
    @Override
    protected void fillToolBar(ToolBarBuilder buttonList) {
        super.fillToolBar(buttonList);

        RecordAction recordAction = getRecorder();
        if (recordAction != null) {
            buttonList.insert(recordAction, ToolBarBuilder.PRIORITY_HIGH + 30);
            buttonList.addSpacer(ToolBarBuilder.PRIORITY_HIGH + 30);
        }

        buttonList.add(viewOptions.createToolBarButton(true), ToolBarBuilder.PRIORITY_NORMAL + 70);
    }

    @Override
    public ToolbarPanel getPanel() {
        return toolbar;
    }

    @Override
    public AnalyzeMenu getAnalyzeMenu() {
        return viewOptions;
    }

    @Override
    protected AbstractTreeViewSettings createViewSettings() {
        return new CallTreeViewSettings((SessionFrame) getFrame());
    }

    @Override
    protected NodeActionHandler createActionHandler() {
        return new TimeNodeActionHandler(this);
    }

    @Override
    protected ContextMenu createContextMenu() {
        return new TimeTreeContextMenu(this);
    }

    @Override
    public TreeCellRenderer createCellRenderer() {
        return new TreeNodeAction(this);
    }

    @Override
    protected boolean hasInlineFilter() {
        return false;
    }

    @Override
    public CallTreeContext getCallTreeContext() {
        return this;
    }

    @Override
    protected boolean hasTimeColumn() {
        return true;
    }

    /**
     * Synchronized like refresh. The tree node is converted to a CallStackNode and sent with the
     * timeout and node limit as one filter request, and the subclass's result is returned
     * unchanged.
     */
    @Override
    protected synchronized int requestNodes(final CallTreeNode data, final int maxNodes, final int timeout) {
        return executeFilterRequest(new CallFilterRequest(
                toCallStackNode(data), timeout, maxNodes));
    }

    @Override
    protected void installModel(CallTreeModel model) {
        super.installModel(model);
    }

    @Override
    protected boolean isCompactMode() {
        return updateButtonStates().isCompact();
    }

    @Override
    protected float getScoreOffset() {
        return updateButtonStates().getOffset();
    }

    @Override
    public ProbeRunControl.DataSource getRunControlSource() {
        return this;
    }

    /**
     * Stores the new mode, which changes what fillViewMenu adds, then saves the tree state before
     * clearing and showing the tree component. It reloads without a data-source or backend refresh
     * unless a refresh is already running.
     */
    @Override
    public void setViewMode(TreeViewMode treeViewMode) {
        viewMode = treeViewMode;

        saveTreeState();
        clearTree();
        showComponent(getTreeComponent());

        if (!isRefreshing()) {
            refresh(false, false);
        }
    }

    @Override
    protected TreeViewModeCombo getModeCombo() {
        return getFilterState().getViewModeCombo();
    }

    @Override
    public void onSettingsChanged() {
        refresh(false, false);
    }

    @Override
    protected boolean hasSortColumn() {
        return true;
    }

    @Override
    protected ThreadTreeMemento createTreeMenu() {
        return new TimeTreeMemento(this);
    }

    /**
     * The cast relies on the memento held by the superclass being a TimeTreeMemento, such as the
     * one createTreeMenu builds.
     */
    public TimeTreeMemento getThreadMemento() {
        return (TimeTreeMemento) super.getTreeView();
    }

    /**
     * After the inherited restore, nodes are loaded around the memento's selected node with no
     * path and no backend reload.
     */
    @Override
    protected void restoreSelection(TreeMemento state) {
        super.restoreSelection(state);

        loadNodes(false, state.getSelectedNode(), null);
    }

    @Override
    protected boolean hasExtraToolbar() {
        return true;
    }

    @Override
    public TreeController createTreeHandler(JTree tree) {
        return new TimeTreeController(this, tree);
    }

    @Override
    protected boolean hasSearchControls() {
        return false;
    }

    @Override
    public void setAnalysisActions(List<AnalysisAction> actions) {
        applyAnalysisActions(actions);
    }

    /**
     * getTreeView and getPathModel both return the same TimeTreeMemento.
     */
    @Override
    public ThreadTreeMemento getTreeView() {
        return getThreadMemento();
    }

    @Override
    public PercentageBarSettings getTableSpec() {
        return updateButtonStates();
    }

    @Override
    public TreeMemento getPathModel() {
        return getThreadMemento();
    }

    @Override
    protected TreeMemento createPathModel() {
        return createTreeMenu();
    }
}
