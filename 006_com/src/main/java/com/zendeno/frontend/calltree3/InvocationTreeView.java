/*
 * Shows the CPU call tree for the selected threads by sending threshold-tree commands through the
 * session control and rebuilding the tree when the matching invocation response arrives. Each send
 * stores the returned id in pendingRequestId. onResponse passes invocation responses to
 * InvocationUpdateRunnable, and handleInvocationResponse drops any whose event id differs, then
 * selects the reported thread and updates the tree. A call site can be opened here or in another
 * window for the same remote VM; in that case the other window's view is selected and asked to
 * load the site. A user root path is saved in the model or memento and reapplied by
 * pruneForTreeMap.
 */
package com.zendeno.frontend.calltree3;

import com.google.common.collect.Lists;
import com.zendeno.session.view.Metric;
import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.command.ListCommand;
import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.core.comm.command.ThresholdTreeCommand;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.response.InvocationResponse;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.model.CallNode2;
import com.zendeno.core.model.CallNodeData2;
import com.zendeno.core.model.ExecutionSite;
import com.zendeno.core.model.ProbeSample;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.calltree.actions.SetAsRootAction;
import com.zendeno.frontend.calltree.actions.ShowAllAction;
import com.zendeno.frontend.views.common.calltree.CallSitesDialog;
import com.zendeno.frontend.calltree2.CallTree;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.views.common.calltree.RecordingControl;
import com.zendeno.frontend.views.cpu.calltree2.InitialSelection;
import com.zendeno.frontend.calltree2.ThreadTreeMemento;
import com.zendeno.frontend.calltree2.TreePanel;
import com.zendeno.frontend.export.CallSiteItem;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.threads.selector.ThreadSelection;
import com.zendeno.frontend.threadtree.ThreadTimeView;
import com.zendeno.frontend.threadtree.ThreadTreeTimeMemento;
import com.zendeno.frontend.tree.PayloadNode;
import com.zendeno.frontend.tree.SortMenuBuilder;
import com.zendeno.frontend.tree.view.TreeViewMode;
import com.zendeno.frontend.tree.view.TreeViewModeComboBox;
import com.zendeno.frontend.ui.recording.AbstractRecordAction;
import com.zendeno.frontend.viewsettings.AbstractNodeSettings;
import com.zendeno.frontend.viewsettings.CallTreeSettingsDialog;
import com.zendeno.frontend.views.CpuView;
import com.welneria.framework.gui.navtree.ViewSelector;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class InvocationTreeView extends ThreadTimeView implements InitialSelection
{
    /**
     * Returned as the panel title by getPanelTitle.
     */
    private static final String INVOCATION_VIEW_ID = "zendeno.views.cpu.invocation";

    /**
     * Set-as-root action, created in createActions; configureMenu adds it only outside tree-map
     * mode.
     */
    private SetAsRootAction actions;
    /**
     * Show-all action, created in createActions and added to the menu under the same tree-map rule
     * as actions.
     */
    private ShowAllAction popupMenu3;

    /**
     * Id returned by the last sendCommand for an invocation request; -1 until the first request
     * and after onClear. Only a response with this event id is applied.
     */
    private int pendingRequestId = -1;
    /**
     * Passed to updateTreeWithOptions by the next matching response, then cleared.
     * requestInvocation and showCallSiteStack set it to true, and refresh sets it to its
     * keepSelection argument.
     */
    private boolean awaitingResponse = false;

    /**
     * Starts as TREE and is reset to TREE on snapshot unload; in TREE_MAP mode configureMenu
     * leaves out the root actions.
     */
    private TreeViewMode displayMode = TreeViewMode.TREE;

    /**
     * Path restored from a memento, consumed once by the next pruneForTreeMap in place of the
     * model's saved path.
     */
    private TreePath pendingPath2;

    /**
     * Set only by applyState and cleared by pruneForTreeMap, so the restored path is used exactly
     * once.
     */
    private boolean pathPending;

    /**
     * Created on first use in showCallSites(List) and reused afterwards.
     */
    private CallSitesDialog sitesDialog;

    public InvocationTreeView(CpuView owner)
    {
        super(owner);
        setPanelName("Call Tree");
        ((FrontendFrame) getSession()).getSessionControl().addMessageHandler(InvocationResponse.class, this);
    }

    public CpuView getFrontendView()
    {
        return (CpuView) getParentContainer();
    }

    @Override
    protected ThreadSelection getThreadSelection()
    {
        return getFrontendView().getSessionState();
    }

    @Override
    protected void reloadData(boolean rebuild, boolean keepView)
    {
        getFrontendView().refreshViews(rebuild, keepView);
    }

    @Override
    protected AbstractRecordAction getRecordAction()
    {
        return getFrontendView().getToolbar();
    }

    @Override
    protected void showCallSites(CallSiteItem site, TreePath path)
    {
        long id = site.getRemoteVmId();
        int lineNum = site.getCallSiteIndex();

        // A remote VM id of 0 means the site belongs to this session, so it is resolved here
        // without searching other windows.
        if (id == 0)
        {
            super.showCallSites(site, path);
            requestInvocation(lineNum);
            return;
        }

        // Other windows attached to the same remote VM id; each one is asked synchronously whether
        // it knows the call site.
        List windows = FrontendApplication.getInstance().getSessionsById(id);
        if (windows.size() > 0)
        {
            List selected = findWindowsWithSite(windows, lineNum);

            if (selected.size() > 0)
            {
                // selectSession chooses among the windows that have the site; if it returns null,
                // nothing happens.
                FrontendFrame selection = selectSession(selected);
                if (selection != null)
                {
                    ViewSelector selector = selection.getSessionView().getNavigator();
                    InvocationTreeView owner = (InvocationTreeView) selector.getItemByClass(InvocationTreeView.class);
                    selector.selectItem(owner);
                    // The other window's view loads the site itself, so its own pendingRequestId
                    // matches the response.
                    owner.requestInvocation(lineNum);
                    selection.bringToFront();
                }
            }
            else
            {
                FrontendUtil.showMessage(this, "<html>The call site could not be found " +
                    "in the window that shows the remote VM.<br/><br/>" +
                    "Maybe recording was not active in the " +
                    "remote VM when the execution site was recorded.", 2);
            }
        }
        else
        {
            FrontendUtil.showMessage(this, "<html>No live profiling session or snapshot is open for the " +
                "remote VM.<br/><br/>If you open the snapshot or connect to the profiled VM, " +
                "ZendeNo will be able to<br>jump to the call site in that window",
                2);
        }
    }

    /**
     * Keeps only the windows whose session answers an INVOCATION_TREE_UPDATE request for this line
     * number with a non-null result. Each window costs one blocking sendRequest.
     */
    private List findWindowsWithSite(List windows, int lineNum)
    {
        List selected = Lists.newArrayList();
        for (FrontendFrame window : (List<FrontendFrame>) windows)
        {
            ProfilingSessionController control = window.getSessionControl();
            InvocationResponse response = (InvocationResponse) control.sendRequest(
                 EvalRequestType.INVOCATION_TREE_UPDATE,
                 new ThresholdTreeCommand(GroupingType.METHOD, lineNum),
                 InvocationResponse.class);

            if (response.getResult() != null)
                selected.add(window);
        }

        return selected;
    }

    public void requestInvocation(int lineNum)
    {
        // Widens the thread filter to all states so that the thread holding the site cannot be
        // filtered out.
        getThreadFilter().setStatus(ThreadState.ALL);
        ((FrontendFrame) getSession()).getSessionControl().requestThreadDescriptions();

        ThresholdTreeCommand cmd = new ThresholdTreeCommand(getAggregationLevel(), lineNum);
        pendingRequestId = ((FrontendFrame) getSession()).getSessionControl().sendCommand(cmd);
        awaitingResponse = true;
    }

    @Override
    protected void showSites(List sites, TreePath path, FrontendFrame target)
    {
        if (target == null)
        {
            super.showSites(sites, path, target);
            showCallSites(sites);
            return;
        }

        ProfilingSessionController control = target.getSessionControl();
        control.requestThreadDescriptions();
        control.sendPing(new ShowSitesRunnable(this, target, sites));
    }

    /**
     * A single site skips the chooser and goes straight to its stack. With several sites the
     * dialog is shown, and a cancel leaves the view unchanged.
     */
    public void showCallSites(List sites)
    {
        if (sitesDialog == null)
            sitesDialog = new CallSitesDialog(this);

        if (sites.size() == 1)
        {
            showCallSiteStack((ExecutionSite) sites.get(0));
        }
        else
        {
            sitesDialog.setSites(sites);

            // isCanceled is read right after this call, so the code relies on setVisible blocking
            // until the dialog closes.
            sitesDialog.setVisible(true);

            if (!sitesDialog.isCanceled())
                showCallSiteStack(sitesDialog.getSelectedSite());
        }
    }

    /**
     * Follows only the first child at each level from the site's call tree down to a leaf. It
     * records a ProbeSample for every node below the root and selects that chain. For example,
     * root→A→B with B a leaf gives samples [A, B].
     */
    private void showCallSiteStack(ExecutionSite site)
    {
        CallNode2 node = site.getCallTree();

        List samples = new ArrayList();
        while (true)
        {
            if (node.getChildCount() > 0)
            {
                node = node.getChild(0);
                samples.add(new ProbeSample(node.getData().getNodeId(),
                                            node.getLineNumber()));
            }
            else
                break;
        }

        setSelectedItems(samples);
        // The model is reset before the thread switch and the new request, so the old tree is not
        // kept while the site's tree loads.
        getCallTreeModel().reset();
        runRunnable(new SelectThreadFromNodeRunnable(this, site));

        // Requests the tree rooted at the site's call tree without path samples. awaitingResponse
        // is set afterwards so that the response is applied with that flag.
        sendInvocationRequest(false, site.getCallTree(), null);
        awaitingResponse = true;
    }

    @Override
    public String getPanelTitle()
    {
        return INVOCATION_VIEW_ID;
    }

    @Override
    public void onClear()
    {
        super.onClear();
        // Any response to a request sent before the clear no longer matches in
        // handleInvocationResponse.
        pendingRequestId = -1;
    }

    @Override
    public void onNodeChanged(DefaultMutableTreeNode node)
    {
        // Only PayloadNode instances are passed to the current view's model as changed.
        if (node instanceof PayloadNode)
            getContainer().getCurrentView().getModel().nodeChanged(node);
    }

    @Override
    public Metric scrollToSelection()
    {
        return ((FrontendFrame) getSession()).getSession2().getInvocationView();
    }

    @Override
    public CallTreeNode createNode(CallNodeData2 node, CallTree owner)
    {
        return new HotSpotsTreeTable(node, owner);
    }

    @Override
    public void onSnapshotUnload()
    {
        displayMode = TreeViewMode.TREE;
        super.onSnapshotUnload();
    }

    @Override
    public void onRecordingChange()
    {
        super.onRecordingChange();

        // A full reset and reload happens only while the session runs and the enabled card is
        // shown.
        if (((FrontendFrame) getSession()).getSessionControl().isRunning() && getCurrentCard().equals("enabled"))
        {
            getCallTreeModel().reset();
            refresh(false, false);
        }
    }

    @Override
    public boolean isViewEnabled(String selectedId)
    {
        // True only for the threads or cpu selection, and only while this view is showing and the
        // session is running.
        return (selectedId.equals("threads") || selectedId.equals("cpu")) &&
                isShowing() && ((FrontendFrame) getSession()).getSessionControl().isRunning();
    }

    @Override
    public synchronized void onResponse(ResponseEvent e)
    {
        ProfilingData response = e.getResponse();

        // While the session is not running, every response is dropped, including those meant for
        // the superclass.
        if (!((FrontendFrame) getSession()).getSessionControl().isRunning())
            return;

        if (response instanceof InvocationResponse)
            FrontendUtil.invokeSafely(new InvocationUpdateRunnable(this, response));
        else
            super.onResponse(e);
    }

    @Override
    protected void refreshIfNeeded()
    {
        refresh(false, true);
    }

    public synchronized void refresh(boolean keepSelection, boolean keepExpanded)
    {
        // Skipped during a search or when the session is not running, so pendingRequestId keeps
        // its previous value.
        if (isSearchRunning() || !((FrontendFrame) getSession()).getSessionControl().isRunning())
            return;
        // With keepSelection false, the selected node data becomes the request root. With true,
        // the root is null. The selected path items are sent as samples either way.
        sendInvocationRequest(keepExpanded, keepSelection ? null : getSelectedData(), getSelectedPathItems());
        awaitingResponse = keepSelection;
    }

    private void sendInvocationRequest(boolean keepExpanded, CallNode2 root, List samples)
    {
        CpuView view = getFrontendView();
        RecordingControl options = view.getRecordingControl();
        ThreadSelection selection = view.getSessionState();

        ThresholdTreeCommand cmd = new ThresholdTreeCommand(
                options.getGroupingType(),
                selection.getThreadIds(), root, samples,
                options.getThreadState(), getMaxCallSites(keepExpanded));

        pendingRequestId = ((FrontendFrame) getSession()).getSessionControl().sendCommand(cmd);
    }

    void handleInvocationResponse(InvocationResponse response)
    {
        // don't respond to events we didn't ask an answer for
        if (response.getEventId() != pendingRequestId)
            return;

        // A nonzero thread id makes the view switch to that thread. Zero keeps the thread
        // selection of the CPU view.
        long threadId = response.getThreadId();
        if (threadId != 0)
        {
            if (getContainer().getCurrentView() != null)
                getCallTreeModel().reset();
            runRunnable(new SelectThreadRunnable(this, threadId));
        }
        else
        {
            applyThreadSelection(getFrontendView().getSessionState());
        }

        // Uses awaitingResponse from the request that produced this response, then clears it so
        // later responses use false.
        updateTreeWithOptions(response.getCallData(), awaitingResponse, response.getResult());
        awaitingResponse = false;
        ((CallTreeNavigator) getContainer().getCurrentView()).updateActions();
    }

    void selectThread(long id)
    {
        // Looks the id up in the session view's property map. An unknown id only prints to
        // standard error and leaves the selection unchanged.
        ThreadInfo2 selection = (ThreadInfo2) ((FrontendFrame) getSession()).getSessionView().getPropertyMap().get(id);
        if (selection != null)
            setThreadSelection(new ThreadSelection(selection));
        else
            System.err.println("Thread with ID " + id + " not found");
    }

    @Override
    protected void onRecordingStarted()
    {
        super.onRecordingStarted();

        // Every tree view's model forgets its saved path and state when recording starts, so the
        // next prune applies no user root.
        for (com.zendeno.frontend.calltree2.CallTreeController view : (Collection<com.zendeno.frontend.calltree2.CallTreeController>) getContainer().getTreeViews())
        {
            CallTreeModel model = (CallTreeModel) view.getModel();
            model.clearSaved();
        }
    }

    @Override
    public boolean validateSettings(Properties properties, ReportFormat format)
    {
        // When the superclass rejects the settings, nothing is refreshed.
        if (!super.validateSettings(properties, format))
            return false;
        refresh(false, false);
        ((FrontendFrame) getSession()).getSessionControl().flushPendingData();
        applyThreadSelection(getFrontendView().getSessionState());
        return true;
    }

    @Override
    protected void createActions()
    {
        super.createActions();
        actions = new SetAsRootAction();
        popupMenu3 = new ShowAllAction();
    }

    @Override
    public void onSelected()
    {
        super.onSelected();
        ((CallTreeNavigator) getContainer().getCurrentView()).updateActions();
    }

    @Override
    public String getDefaultFileName()
    {
        return "CallTree";
    }

    @Override
    protected void configureMenu(MenuBuilder menu)
    {
        super.configureMenu(menu);
        menu.addToggleAction(getFrontendView().getToolbar(), MenuBuilder.PRIORITY_HIGH);
        menu.addSeparator(MenuBuilder.PRIORITY_HIGH);
        // In tree-map mode the menu ends after the toggle action and its separator.
        if (displayMode == TreeViewMode.TREE_MAP)
            return;
        menu.addAction(actions, MenuBuilder.PRIORITY_NORMAL);
        menu.addAction(popupMenu3, MenuBuilder.PRIORITY_NORMAL);
        menu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }

    @Override
    protected void configureToolbar(ButtonBarBuilder builder)
    {
        super.configureToolbar(builder);
        builder.addAction(getFrontendView().getToolbar(), ButtonBarBuilder.PRIORITY_HIGH);
        builder.addGlue(ButtonBarBuilder.PRIORITY_HIGH);
    }

    protected SetAsRootAction getSetAsRootAction()
    {
        return actions;
    }

    protected ShowAllAction getShowAllAction()
    {
        return popupMenu3;
    }

    @Override
    protected AbstractNodeSettings createTimeView()
    {
        return new CallTreeSettingsDialog((FrontendFrame) getSession());
    }

    @Override
    protected TreePanel createContainer()
    {
        return new CallTreeController(this);
    }

    @Override
    protected SortMenuBuilder createMenuBuilder()
    {
        return new CallTreeColumns(this);
    }

    @Override
    public TreeCellRenderer createCellRenderer()
    {
        return new CallTreeUnavailableView(this);
    }

    @Override
    protected boolean isSourceEnabled()
    {
        return false;
    }

    @Override
    protected synchronized int countMatchingNodes(CallTreeNode node, int min, int max)
    {
        // Builds path entries for the node relative to getBasePath and passes max before min to
        // ListCommand. The value from sendCommand is returned as the count.
        ListCommand command = new ListCommand(buildPathEntries(node, getBasePath()), max, min);
        return ((FrontendFrame) getSession()).getSessionControl().sendCommand(command);
    }

    @Override
    protected void pruneForTreeMap(CallTree node)
    {
        super.pruneForTreeMap(node);
        TreePath dst;

        CallTreeModel src;

        // A path restored by applyState takes priority over the model's saved path and is consumed
        // here.
        if (pathPending)
        {
            dst = pendingPath2;
            pathPending = false;
            pendingPath2 = null;
        }
        else
        {
            src = (CallTreeModel) getContainer().getCurrentView().getModel();
            dst = src.getSavedPath();

            if (dst != null)
            {
                // A saved path recorded under a different thread status is discarded, and the
                // navigator's filter is switched off.
                if (src.getSavedState() != getThreadFilter().getThreadStatus())
                {
                    ((CallTreeNavigator) getContainer().getCurrentView()).setFilterActive(false, false);
                    dst = null;
                }
            }
        }

        CallTreeModel dst2 = (CallTreeModel) node;
        if (dst != null)
        {
            // Maps the saved path onto the freshly built model. Each component after the root is
            // resolved so that showSubtree can reach the last node.
            TreePath mapped = getPathMapper().resolve(dst, dst2);
            for (int i = 1; i < mapped.getPathCount(); i++)
                ((CallTreeNode) mapped.getPathComponent(i)).ensureResolved();
            dst2.showSubtree((CallTreeNode) mapped.getLastPathComponent());
            getCallTreeModel().setPathToUserRoot(mapped);
        }
        else
            getCallTreeModel().setPathToUserRoot((TreePath) null);
    }

    @Override
    protected TreePath getBasePath()
    {
        // Returns the parent of the saved user root, or null when none is saved. For example, a
        // saved path [root, A, B] gives [root, A].
        TreePath path = ((CallTreeModel) getContainer().getCurrentView().getModel()).getSavedPath();
        if (path == null)
            return null;
        return path.getParentPath();
    }

    @Override
    protected boolean isCompactMode()
    {
        // Both compact mode and the threshold come from the session's invocation view metric
        // returned by scrollToSelection.
        return scrollToSelection().isHideCalls();
    }

    @Override
    protected float getThreshold2()
    {
        return scrollToSelection().getThreshold();
    }

    @Override
    public InitialSelection getInitialSelection()
    {
        return this;
    }

    @Override
    public void setDisplayMode(TreeViewMode mode)
    {
        displayMode = mode;
        initTreeMap();
        refreshView();
        applyThreadSelection(getFrontendView().getSessionState());

        // A new request is sent only when no runnable is in progress; otherwise that runnable's
        // flow supplies the data.
        if (!isRunningRunnable())
            refresh(false, false);
    }

    @Override
    protected TreeViewModeComboBox getViewModeSource()
    {
        return getThreadFilter().getModeBox();
    }

    @Override
    public void onRefresh()
    {
        refresh(false, false);
    }

    @Override
    protected boolean hasExtraColumns()
    {
        return true;
    }

    @Override
    protected ThreadTreeTimeMemento createMemento()
    {
        // Also used by createDataHandler, so getMemento, getDataHandler and getCallTreeModel all
        // return the same InvocationTreeMemento.
        return new InvocationTreeMemento(this);
    }

    public InvocationTreeMemento getCallTreeModel()
    {
        return (InvocationTreeMemento) super.getMemento();
    }

    @Override
    protected void applyState(ThreadTreeMemento state)
    {
        super.applyState(state);
        // Consumed by the next pruneForTreeMap; the filter is active only when a path was saved.
        pendingPath2 = ((InvocationTreeMemento) state).snapshot();
        pathPending = true;
        ((CallTreeNavigator) getContainer().getCurrentView()).setFilterActive(pendingPath2 != null, false);
        setSelectedItems(state.getSelectedPath());
        setPendingState(state);
        // Requests data for the restored state without samples; the selected path was already set
        // through setSelectedItems.
        sendInvocationRequest(false, state.getThreadInfo(), null);
    }

    @Override
    protected void saveState(ThreadTreeMemento state)
    {
        super.saveState(state);
        // Stores the current user root so applyState can reapply it.
        TreePath userRoot = ((CallTreeModel) getContainer().getCurrentView().getModel()).getSavedPath();
        ((InvocationTreeMemento) state).setPathToUserRoot(userRoot);
    }

    @Override
    protected RecordingControl getTreeSource()
    {
        return ((CpuView) getParentContainer()).getRecordingControl();
    }

    @Override
    public ThreadTreeTimeMemento getMemento()
    {
        return getCallTreeModel();
    }

    public boolean isPathPending()
    {
        return pathPending;
    }

    @Override
    public Metric getSnapshotStore()
    {
        return scrollToSelection();
    }

    @Override
    public ThreadTreeMemento getDataHandler()
    {
        return getCallTreeModel();
    }

    @Override
    protected ThreadTreeMemento createDataHandler()
    {
        return createMemento();
    }
}
