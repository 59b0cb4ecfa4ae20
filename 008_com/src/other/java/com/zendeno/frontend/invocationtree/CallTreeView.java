/*
 * Drives the call tree panel of the CPU view. It posts ItemContext requests on the application's
 * event bus and remembers the id of the last one. When an InvocationTreeResponse arrives, it
 * installs the tree data through GuiHelper.runOnEventThread. Answers whose id differs from
 * invocationRequestId are dropped, so only the most recently posted request changes the tree.
 * Expansion state, thread selection and charts belong to the parent CpuView. View-state snapshots
 * carry the root path, which addTreeMapNodes re-applies whenever the model is rebuilt: either a
 * pending path from restoreViewState or the current selection's path.
 */
package com.zendeno.frontend.invocationtree;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.messages.Message;
import com.zendeno.core.comm.requests.BacktraceRequest;
import com.zendeno.core.comm.requests.ItemContext;
import com.zendeno.core.comm.message.ThreadState;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.InvocationTreeResponse;
import com.zendeno.core.model.CallSite;
import com.zendeno.core.model.CallTreeData;
import com.zendeno.core.model.MethodLocation;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.settings.trees.DefaultTreeFactory;
import com.zendeno.frontend.settings.trees.TreeFactory;
import com.zendeno.frontend.views.CpuView;
import com.zendeno.frontend.calltree.CallTreeModel;
import com.zendeno.frontend.calltree.ProfileTreeNode;
import com.zendeno.frontend.calltree.ThreadSelector;
import com.zendeno.frontend.calltree.TreeHolder;
import com.zendeno.frontend.views.common.calltree.TreeMemento;
import com.zendeno.frontend.calltree.TreePanel;
import com.zendeno.frontend.recording.TargetRecordAction;
import com.zendeno.frontend.views.common.threadtree.ThreadTreeMemento;
import com.zendeno.frontend.threadtree.ThreadTreeTimePanel;
import com.zendeno.frontend.invocationtree.actions.SetAsRootAction;
import com.zendeno.frontend.invocationtree.actions.ShowAllAction;
import com.zendeno.frontend.window.components.CallSiteSource;
import com.zendeno.frontend.window.components.ExportContext;
import com.zendeno.frontend.window.components.display.DisplayMode;
import com.zendeno.frontend.window.components.display.ViewCategory;
import com.zendeno.frontend.window.components.threads.ExpansionState;
import com.zendeno.frontend.E.A.treeview.AbstractPopupMenuBuilder;
import com.zendeno.frontend.E.A.treeview.PayloadNode;
import com.zendeno.model.settings.GraphView;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class CallTreeView extends ThreadTreeTimePanel implements ThreadSelector.ViewModeListener {
    private static final String VIEW_KEY = "zendeno.views.cpu.invocation";

    private SetAsRootAction emptyView;
    private ShowAllAction toolbarView;
    /**
     * Id of the last posted invocation request. It is -1 after construction and after reset(), and
     * handleInvocationData ignores any response whose id does not match it.
     */
    private int invocationRequestId = -1;
    /**
     * Decides whether the next accepted tree data is set expanded. handleInvocationData clears it
     * after one use.
     */
    private boolean expandOnLoad = false;
    private DisplayMode displayMode = DisplayMode.TREE;
    /**
     * Root path captured by restoreViewState and used once by addTreeMapNodes. hasPendingPath
     * tells a pending null path, meaning no root, apart from having nothing pending.
     */
    private TreePath pendingPath2;
    private boolean hasPendingPath;

    public CallTreeView(CpuView threadsTab) {
        super(threadsTab);
        setTitle("Call Tree");
        // Subscribing to InvocationTreeResponse is what lets onEvent receive the answers to the
        // requests this view posts.
        getApp().getEventBus().subscribe(InvocationTreeResponse.class, this);
    }

    public CpuView getThreadsTab() {
        return (CpuView) getParentView();
    }

    @Override
    protected ExpansionState getExpansionState() {
        return getThreadsTab().getExpansionState();
    }

    @Override
    protected void refreshCharts(boolean reset, boolean refreshNow) {
        getThreadsTab().refreshCharts(reset, refreshNow);
    }

    @Override
    protected TargetRecordAction getTargetRecordAction() {
        return getThreadsTab().getCpuMonitor();
    }

    @Override
    protected void showCallSites(CallSiteSource source, TreePath sourcePath) {
        super.showCallSites(source, sourcePath);
        getSettingsPanel().setFilter(ThreadState.ALL);
        ItemContext request = new ItemContext(getRootId(), source.getNodeId());
        // The id is kept so that only this request's answer is applied. expandOnLoad makes that
        // answer's tree be set expanded.
        invocationRequestId = getApp().getEventBus().postRequest(request);
        expandOnLoad = true;
    }

    @Override
    protected void setPendingPath(final CallSite site, TreePath sitePath) {
        super.setPendingPath(site, sitePath);
        CallTreeData root = site.getData();
        CallTreeData top = root;
        List<MethodLocation> path = new ArrayList<MethodLocation>();
        // follow the first child down to the deepest node
        while (top.getChildCount() > 0) {
            top = top.getChild(0);
            // Each step records the child's method name and line number. For a chain root→a→b the
            // filter path is [a, b]; the root itself is not added. top ends at the deepest node,
            // whose data is requested below.
            path.add(new MethodLocation(top.getMethod().getName(), top.getLineNumber()));
        }
        setPathFilter(path);
        // The snapshot is taken before runWithRestoreFlag changes the thread selection and clears
        // the charts.
        getViewState().saveSnapshot();
        runWithRestoreFlag(new Runnable() {
            public void run() {
                getSettingsPanel().setFilter(ThreadState.ALL);
                selectThread(site.getThreadId());
                getThreadsTab().clearCharts();
            }
        });
        // restoreFlag is false and there are no selected keys, so only the deepest node's data is
        // requested.
        requestInvocations(false, top, null);
        expandOnLoad = true;
    }

    @Override
    public String getSettingsName() {
        return VIEW_KEY;
    }

    @Override
    public void reset() {
        super.reset();
        // Once the id is forgotten, answers to requests posted before the reset no longer match
        // and are ignored.
        invocationRequestId = -1;
    }

    @Override
    public void handleNodeSelection(DefaultMutableTreeNode node) {
        // Only PayloadNode selections are passed to the tree controller; any other node is
        // ignored.
        if (node instanceof PayloadNode) {
            getTreeController().selectNode(node);
        }
    }

    @Override
    public GraphView getProfileSettings() {
        return getApp().getSession().getProfile();
    }

    @Override
    public ProfileTreeNode createTreeNode(CallTreeData.Entry dir, CallTreeModel model) {
        return new InvocationTreeColumnModel(dir, model);
    }

    @Override
    public void resetView() {
        // The mode returns to TREE before the inherited reset, so popup menus built afterwards
        // include the set-as-root and show-all actions again.
        displayMode = DisplayMode.TREE;
        super.resetView();
    }

    @Override
    public void onActivate() {
        super.onActivate();
        // A refresh happens only while the bus is connected and the status string equals
        // "enabled". Both calls pass false, so this is neither a full refresh nor a restore.
        if (getApp().getEventBus().isConnected() && getStatus().equals("enabled")) {
            refreshNow();
            refreshTree(false, false);
        }
    }

    @Override
    public boolean isInterestedIn(String monitorName) {
        // Only the threads and cpu monitors count, and only while this view is showing and the
        // session is still open.
        return (monitorName.equals("threads") || monitorName.equals("cpu"))
                && isShowing() && !getApp().getSession().isSessionClosed();
    }

    @Override
    public synchronized void onEvent(Message message) {
        // Every message is dropped once the session is closed. Invocation tree answers go to the
        // event thread because handleInvocationData changes the tree; all other messages go to the
        // inherited handler.
        final CommResult result = message.getResult();
        if (getApp().getSession().isSessionClosed()) {
            return;
        }
        if (result instanceof InvocationTreeResponse) {
            GuiHelper.runOnEventThread(new Runnable() {
                public void run() {
                    handleInvocationData((InvocationTreeResponse) result);
                }
            });
        } else {
            super.onEvent(message);
        }
    }

    @Override
    protected void onRefreshRequested() {
        // A user-requested refresh passes restoreFlag true, unlike the refreshes triggered by
        // activation, restored properties, mode or data changes.
        refreshTree(false, true);
    }

    public synchronized void refreshTree(boolean fullRefresh, boolean restoreFlag) {
        // Nothing is posted while isNavigatorReady() is true or the bus is disconnected, and
        // expandOnLoad then keeps its previous value.
        if (isNavigatorReady() || !getApp().getEventBus().isConnected()) {
            return;
        }
        List<CallTreeData.Entry> selectedKeys = getSelectedKeys();
        // A full refresh sends no selection data and sets expandOnLoad. For example,
        // refreshTree(true, false) posts null selection data and sets expandOnLoad to true.
        CallTreeData selectionData = fullRefresh ? null : getSelectionData();
        requestInvocations(restoreFlag, selectionData, selectedKeys);
        expandOnLoad = fullRefresh;
    }

    /**
     * Builds the request from the CPU model's aggregation and status, the expansion state's root
     * id and the given selection. It stores the posted id so handleInvocationData accepts only
     * this answer.
     */
    private void requestInvocations(boolean restoreFlag, CallTreeData selectionData, List<CallTreeData.Entry> selectedKeys) {
        CpuView cpuView = getThreadsTab();
        //@formatter:off
        ExpansionState expansionState = cpuView.getExpansionState();
        ItemContext request = new ItemContext(
                cpuView.getCpuModel().getAggregation(),
                expansionState.getRootId(),
                selectionData,
                selectedKeys,
                cpuView.getCpuModel().getStatus(),
                getRestoreFlag(restoreFlag));
        // @formatter:on
        invocationRequestId = getApp().getEventBus().postRequest(request);
    }

    private void handleInvocationData(InvocationTreeResponse response) {
        // ignore answers to outdated requests
        if (response.getRequestId() != invocationRequestId) {
            return;
        }

        final long threadId = response.getThreadId();
        // A non-zero thread id in the answer saves a snapshot, clears the charts and switches to
        // that thread. A zero id keeps the current thread and re-applies the CPU view's expansion
        // state.
        if (threadId != 0) {
            getViewState().saveSnapshot();
            runWithRestoreFlag(new Runnable() {
                public void run() {
                    getThreadsTab().clearCharts();
                    selectThread(threadId);

                }
            });
        }
        else {
            applyRefreshState(getThreadsTab().getExpansionState());
        }

        // expandOnLoad covers this one answer only and is cleared right after it is used.
        setTreeData(response.getTreeData(), expandOnLoad, response.getEntries());
        expandOnLoad = false;
        onDataUpdated();
    }

    private void selectThread(long threadId) {
        // The id is looked up in the thread store. If no record exists, the method only prints to
        // standard error and the current state is left as it is.
        ThreadRecord record = (ThreadRecord) getApp().getThreadStore().getThreads().get(threadId);
        if (record != null) {
            restoreFromState(new ExpansionState(record));
        }
        else {
            System.err.println("Thread with ID " + threadId + " not found");
        }
    }

    @Override
    protected void updateViews() {
        super.updateViews();
        // After the views update, each tree's selection model forgets its saved root, path and
        // parent. The cast assumes every holder uses a CallTreeSelectionState.
        for (TreeHolder treeHolder : getTreePanel().getTrees()) {
            ((CallTreeSelectionState) treeHolder.getSelection()).reset();
        }
    }

    @Override
    public boolean applyProperties(Properties properties, ExportContext.ExportSettings settings) {
        // If the inherited restore fails, nothing else runs and false is returned.
        if (!super.applyProperties(properties, settings)) {
            return false;
        }
        // Once restored properties are applied, a non-full refresh is posted, the bus is told the
        // restore has finished, and every path in the holder's tree is expanded.
        refreshTree(false, false);
        getApp().getEventBus().finishRestore();
        expandAllPaths(getTreePanel().getHolder().getJTree());
        return true;
    }

    @Override
    protected void initModels() {
        super.initModels();
        emptyView = new SetAsRootAction();
        toolbarView = new ShowAllAction();
    }

    @Override
    public String getKeyName() {
        return "CallTree";
    }

    @Override
    protected void buildPopupMenu(MenuBuilder popupMenu) {
        super.buildPopupMenu(popupMenu);
        // In TREE_MAP mode the set-as-root and show-all actions are left out of the popup.
        if (displayMode != DisplayMode.TREE_MAP) {
            popupMenu.add(emptyView, MenuBuilder.PRIORITY_NORMAL + 50);
            popupMenu.add(toolbarView, MenuBuilder.PRIORITY_NORMAL + 50);
            popupMenu.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
        }
    }

    protected SetAsRootAction getEmptyView() {
        return emptyView;
    }

    protected ShowAllAction getToolbarView() {
        return toolbarView;
    }

    @Override
    protected TreeFactory createFactory() {
        return new DefaultTreeFactory(getApp());
    }

    @Override
    protected TreePanel createTreePanel() {
        return new InvocationTreeView(this);
    }

    @Override
    protected AbstractPopupMenuBuilder createPopupBuilder() {
        return new CallTreeToolbar(this);
    }

    @Override
    public TreeCellRenderer createCellRenderer() {
        return new CallTreeMessage(this);
    }

    @Override
    protected boolean isFilterable() {
        return false;
    }

    @Override
    protected synchronized int sendBacktraceRequest(ProfileTreeNode node, int count, int time) {
        // The method path is built from the node together with getInitialPath(), which is null
        // when no node is set as root.
        BacktraceRequest request = new BacktraceRequest(buildMethodPath(node, getInitialPath()), time, count);
        return getApp().getEventBus().postBacktraceRequest(request);
    }

    @Override
    protected void addTreeMapNodes(CallTreeModel model) {
        super.addTreeMapNodes(model);
        CallTreeSelectionState state = (CallTreeSelectionState) model;
        TreePath path;
        // A path from restoreViewState takes priority once and is then cleared, even when it is
        // null. Otherwise the selection model's current path is reused.
        if (hasPendingPath) {
            path = pendingPath2;
            hasPendingPath = false;
            pendingPath2 = null;
        }
        else {
            CallTreeSelectionState selectionModel = (CallTreeSelectionState) getTreePanel().getHolder().getSelection();
            path = selectionModel.getPath();
            // a path that belongs to another root is dropped
            if (path != null && selectionModel.getRootIndex() != getRootId()) {
                ((InvocationTreeSelection) getTreePanel().getHolder()).setRootOnly(false, false);
                path = null;
            }
        }
        if (path != null) {
            // The old path is mapped onto the freshly built model, so the nodes used below belong
            // to the new state.
            path = getPathSelector().select(path, state);
            // Index 0 is the root and is skipped. Each later node on the path is resolved before
            // the last one becomes the shown root.
            for (int i = 1; i < path.getPathCount(); i++) {
                ((ProfileTreeNode) path.getPathComponent(i)).ensureResolved();
            }
            state.select((ProfileTreeNode) path.getLastPathComponent());
            // The view state keeps the root path now shown, or null when no node is set as root.
            getViewState().setRootPath(path);
        }
        else {
            getViewState().setRootPath(null);
        }
    }

    @Override
    protected TreePath getInitialPath() {
        // Returns the parent of the selected root path; for example [root, a, b] gives [root, a].
        // Returns null when no node is set as root.
        CallTreeSelectionState selectionModel = (CallTreeSelectionState) getTreePanel().getHolder().getSelection();
        TreePath treePath = selectionModel.getPath();
        if (treePath == null) {
            return null;
        }
        else {
            treePath = treePath.getParentPath();
            return treePath;
        }
    }

    @Override
    protected boolean isHighlightEnabled() {
        GraphView profile = getProfileSettings();
        return profile.isHighlightOn();
    }

    @Override
    protected float getThresholdFraction() {
        GraphView profile = getProfileSettings();
        return profile.getThreshold();
    }

    @Override
    public ThreadSelector.ViewModeListener getViewModeListener() {
        return this;
    }

    @Override
    public void onViewModeChanged(DisplayMode mode) {
        // After the mode switch the layout and view are refreshed and the CPU view's expansion
        // state is re-applied. New data is requested only when the view is not restoring.
        displayMode = mode;
        updateLayout();
        refreshView();
        applyRefreshState(getThreadsTab().getExpansionState());
        if (!isRestoring()) {
            refreshTree(false, false);
        }
    }

    @Override
    protected ViewCategory getViewCategory() {
        return getSettingsPanel().getCategory();
    }

    @Override
    public void onDataChanged() {
        // Any data change leads to a non-full refresh without the restore flag.
        refreshTree(false, false);
    }

    @Override
    protected boolean hasSummaryPanel() {
        return true;
    }

    @Override
    protected ThreadTreeMemento createViewState() {
        return new InvocationTreeMemento(this);
    }

    @Override
    public InvocationTreeMemento getViewState() {
        return (InvocationTreeMemento) super.getViewState();
    }

    @Override
    protected void restoreViewState(TreeMemento viewState) {
        super.restoreViewState(viewState);
        InvocationTreeMemento state = (InvocationTreeMemento) viewState;
        // The stored root path, possibly null, is marked pending so the next addTreeMapNodes uses
        // it instead of the current selection. rootOnly is switched on only when a path exists.
        pendingPath2 = state.getRootPath();
        hasPendingPath = true;
        ((InvocationTreeSelection) getTreePanel().getHolder()).setRootOnly(pendingPath2 != null, false);
        setPathFilter(viewState.getFilter());
        setRestoreState(viewState);
        // The request uses the snapshot's root data and no selected keys; its answer is accepted
        // through invocationRequestId.
        requestInvocations(false, viewState.getRootData(), null);
    }

    @Override
    protected void applyViewState(TreeMemento viewState) {
        super.applyViewState(viewState);
        // Copies the selection model's current root path into the memento, where restoreViewState
        // later reads it back.
        CallTreeSelectionState state = (CallTreeSelectionState) getTreePanel().getHolder().getSelection();
        TreePath rootPath = state.getPath();
        ((InvocationTreeMemento) viewState).setRootPath(rootPath);
    }

    @Override
    protected ThreadSelector getThreadSelector() {
        // The parent view's CPU model serves as the thread selector; the cast assumes the parent
        // is a CpuView.
        return ((CpuView) getParentView()).getCpuModel();
    }
}
