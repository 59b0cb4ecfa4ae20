/*
 * Shows a call tree for one profiling session and moves to call sites, including call sites that
 * belong to other open windows. Requests are built from the current view, filter and selection
 * settings and sent through the window's ProfilingSession. The returned id is kept in requestId so
 * that only the matching CallSiteResponse is applied. Responses arrive in profilingDataAvailable,
 * which hands them off through SwingUtils.runLater to onCallSiteUpdate and from there to
 * setTreeData. The refreshPending flag carries the "repeat" state from the request to the tree
 * update. pendingThreadFilter, set by applyDataSource, is used by the next refreshIfEnabled and
 * cleared after it has shaped one tree update.
 */
package com.zendeno.frontend.calltree.view;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.MessageBanner;
import com.welneria.framework.gui.view.EventRegistry;
import com.welneria.framework.gui.view.ViewListener;
import com.zendeno.backend.ProbeType;
import com.zendeno.backend.data.time.TimeScale;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.config.event.DataEvent;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.config.request.CallTreeRequest;
import com.zendeno.core.config.request.CallTreeRequestList;
import com.zendeno.core.config.request.SampleRequest;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.core.config.response.CallSiteResponse;
import com.zendeno.core.config.response.DataRequest;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.config.response.ThreadStackResponse;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.events.ExecutionEntry;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.core.events.ModeResolver;
import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.core.util.NoOpVisitor;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.display.base.DisplaySettings;
import com.zendeno.frontend.display.base.ExecutionSite;
import com.zendeno.frontend.display.base.filter.SelectionFilter;
import com.zendeno.frontend.display.base.filter.SelectionMode;
import com.zendeno.frontend.display.base.settings.DefaultDisplaySettings;
import com.zendeno.frontend.display.base.tree.NamedTreeNode;
import com.zendeno.frontend.views.AnalysisViewHolder;
import com.zendeno.frontend.views.DataListener;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.actions3.ActionSettings;
import com.zendeno.frontend.actions3.AnalysisView;
import com.zendeno.frontend.actions3.InvocationTreeAction;
import com.zendeno.frontend.calltree.CallTreeViewBase;
import com.zendeno.frontend.views.tree.calltree.DefaultCallTreeNode;
import com.zendeno.frontend.views.tree.details.NodeDetailsView;
import com.zendeno.frontend.views.tree.model.CallTreeNode;
import com.zendeno.frontend.calltree2.ExecutionSiteChooser;
import com.zendeno.frontend.calltree2.PayloadNode;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.calltree2.ViewSettings;
import com.zendeno.frontend.tree.action.ResetRootAction;
import com.zendeno.frontend.views.toolbar.freeze.CommonNameAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Call tree panel that shows and navigates to call sites.
 */
public class CallSiteTreePanel extends CallTreeViewBase {

    /**
     * Id of the latest tree request sent by this panel. The value -1, set at start and by
     * disableActions, matches no request. onCallSiteUpdate drops any response whose id differs.
     */
    private int requestId = -1;
    /**
     * Passed as the repeat flag to setTreeData when the next CallSiteResponse is applied, then
     * reset to false. sendRequest and showCallSiteForNode set it to true, and updateView copies
     * its repeat argument into it.
     */
    private boolean refreshPending = false;
    
    /**
     * Created on the first use in showCallSitesForSelection and reused for later multi-site
     * selections.
     */
    private ExecutionSiteChooser selectionDialog;
    /**
     * Set to true after the "not thread resolved" banner is shown, so the banner appears at most
     * once for this panel.
     */
    private boolean notResolvedWarned;   
    /**
     * Thread whose tree should be loaded and expanded. It is read by refreshIfEnabled and cleared
     * in setTreeData after one use.
     */
    private FrameRef pendingThreadFilter;

    /**
     * The owner window must be a MainWindow when the constructor runs, or the cast throws
     * ClassCastException. The listeners registered here route both response types to
     * profilingDataAvailable.
     */
    public CallSiteTreePanel(AnalysisViewHolder classFilter) {
        super(classFilter);
        
        setViewType(ViewType.CALL_TREE);
        
        ProfilingSession profilingSession = ((MainWindow)getOwnerWindow()).getSession();
        profilingSession.addResponseListener(CallSiteResponse.class, this);
        profilingSession.addResponseListener(ThreadStackResponse.class, this);
        profilingSession.addDataListener((DataListener)this);
    }

    /**
     * The view holder is cast on every call. Filters, record control, view settings and the reset
     * action are all taken from it.
     */
    public AnalysisViewHolder getClassFilter() {
        return (AnalysisViewHolder)getViewHolder();
    }

    @Override
    protected boolean hasDetailsView() {
        return true;
    }

    @Override
    protected SelectionFilter getDefaultSort() {
        return getClassFilter().getSelectionFilter();
    }

    @Override
    protected void reload(boolean repeat, boolean useIdOnly) {
        getClassFilter().refresh(repeat, useIdOnly);
    }

    @Override
    protected CommonNameAction getRecordControl() {
        return getClassFilter().getRecordControl();
    }
    
    @Override
    public boolean isInvocationBased() {
        return true;
    }

    @Override
    protected DisplaySettings createChartPanel() {
        DisplaySettings displaySettings = new DefaultDisplaySettings((MainWindow)getOwnerWindow());

        return displaySettings;
    }

    @Override
    public ViewSettings getThreadManager() {
        return getClassFilter().getViewSettings();
    }
    

    @Override
    protected ModeResolver createTimeContext() {
        return getDisplaySettings().getModeResolver();
    }

   
    /**
     * A data source id of 0 is handled in this panel. For example, callSite 42 with source 0
     * stores the pending selection and then requests the tree for call site 42. Any other id is
     * resolved against the windows open for that data source. When chooseWindow returns null,
     * nothing further happens.
     */
    @Override
    public void setPendingSelection(ExecutionSite executionSite, TreePath treePath) {
        final long dataSourceId = executionSite.getDataSourceId();
        final int callSite = executionSite.getCallSiteId();
        
        if (dataSourceId == 0) {
            super.setPendingSelection(executionSite, treePath);
            requestCallSiteData(callSite);
        } else {
            List<MainWindow> otherMainWindows = FrontendApplication.getInstance().getWindowsForDataSource(dataSourceId);
            if (otherMainWindows.size() > 0) {
                // Each window is queried synchronously, so this step blocks until every session
                // has answered.
                final List<MainWindow> matchingMainWindows = filterWindowsWithCallSite(otherMainWindows, callSite);
                if (matchingMainWindows.size() > 0) {
                    MainWindow mainWindowToOpen = chooseWindow(matchingMainWindows);
                    if (mainWindowToOpen != null) {
                        // first, select the right view
                        final EventRegistry eventRegistry = mainWindowToOpen.getViewManager().getEventRegistry();

                        CallSiteTreePanel treePane = eventRegistry.getView(CallSiteTreePanel.class);
                        eventRegistry.activate((ViewListener)treePane);

                        // The request is sent through the target window's panel, so its requestId
                        // is set and that panel applies the response.
                        treePane.requestCallSiteData(callSite);

                        // finally, show the window
                        mainWindowToOpen.showWindow();
                    }
                } else {
                    // Windows for the data source exist, but none returned keys for the call site.
                    DialogUtil.showMessage(this, FrontendMessages.getMessage("call.site.not.found.alert"),
                            FrontendMessages.getText("call.site.not.found.message", "The call site could not be found in the window that shows the remote VM.\n\nMaybe recording was not active in the remote VM when the execution site was recorded."),
                            2);
                }
            } else {
                // No window is open for the remote data source.
                DialogUtil.showMessage(this, FrontendMessages.getMessage("remote.vm.not.open.alert"),
                        FrontendMessages.getText("remote.vm.not.open.message", "No live profiling session or snapshot is open for the remote VM.\n\nIf you open the snapshot or connect to the profiled VM, ZendeNo will be able to\njump to the call site in that window"),
                        2);
            }
        }
            
    }
    
    @Override
    public CallTreeNode createTreeNode(CallTreeNode2 dataNode, ThreadTreeModel _zendeNoTreeModel) {
        return new DefaultCallTreeNode(dataNode, _zendeNoTreeModel);
    }
    
    /**
     * Keeps the windows whose session answers a METHOD-level call-site query with a non-null
     * response that has non-null keys. The query always uses METHOD level and this panel's
     * selected nodes, whatever the current aggregation level is.
     */
    private List<MainWindow> filterWindowsWithCallSite(List<MainWindow> otherMainWindows, int callSite) {
        List<MainWindow> matchingMainWindows = new ArrayList<MainWindow>();
        for (MainWindow mainWindow : otherMainWindows) {
            CallSiteResponse r = mainWindow.getSession().query(CommandType.INVOCATION_TREE_UPDATE,
                    new CallTreeRequest(AggregationLevel.METHOD, getSelectedNodes(), callSite),
                    CallSiteResponse.class);
            
            if (r != null && r.getKeys() != null) {
                matchingMainWindows.add(mainWindow); 
            }
        }

        return matchingMainWindows;
    }
    
    /**
     * Uses the current aggregation level and the class filter's settings. The request is sent
     * through sendRequest, which also resets the session.
     */
    public void requestCallSiteData(int callSite) {
        CallTreeRequest req = new CallTreeRequest(getAggregationLevel(), getSelectedNodes(), callSite);
        req = (CallTreeRequest)req.applyFilter(getClassFilter().getFilterSettings());
        
        sendRequest(req);
    }
    
    /**
     * Only stores the thread. The request is sent on the next refreshIfEnabled while connected and
     * recording, and setTreeData uses the thread to choose which path to expand.
     */
    public void applyDataSource(FrameRef threadNode) {
        this.pendingThreadFilter = threadNode;
    }
    
    /**
     * Forces METHOD aggregation before building the request. The filter settings are narrowed to
     * the thread with forThread.
     */
    private void loadTreeForDataSource(FrameRef threadNode) {
        setAggregationLevel(AggregationLevel.METHOD);
        
        CallTreeRequest req = new CallTreeRequest(getAggregationLevel(), getSelectedNodes(), threadNode);
        req = (CallTreeRequest)req.applyFilter(getClassFilter().getFilterSettings().forThread(threadNode));
        
        sendRequest(req);
    }
    
    /**
     * Selects all thread statuses and resets the session before sending. The new id replaces
     * requestId, so responses to earlier requests are ignored. refreshPending is set so that the
     * resulting tree update counts as a repeat.
     */
    private void sendRequest(CallTreeRequest req) {
        getThreadStatusFilter().select(ThreadStatus2.ALL);
        
        ((MainWindow)getOwnerWindow()).getSession().reset();
        requestId = ((MainWindow)getOwnerWindow()).getSession().sendRequest(req);
        refreshPending = true;
    }
    

    @Override
    protected void applyNavigationTarget(List<ExecutionEntry> nodes, final TreePath treePath,
                                         MainWindow mainWindow) {
        // Zooms to the call site only when the default selection filter holds no thread.
        final boolean zoomToCallSite = getDefaultSort().getThreadInfo() == null;

        // A null window means the target is in this window. Otherwise the other session is reset
        // first, and its panel is activated and used only once the reset completes.
        if (mainWindow == null) {
            super.applyNavigationTarget(nodes, treePath, null);

            showCallSitesForSelection(nodes, zoomToCallSite);
        } else {
            final ProfilingSession session = mainWindow.getSession();

            session.reset();

            session.runAfterReset(() -> {
                        final EventRegistry eventRegistry = mainWindow.getViewManager().getEventRegistry();

                        CallSiteTreePanel treePane = eventRegistry.getView(CallSiteTreePanel.class);
                        eventRegistry.activate((ViewListener)treePane);

                        mainWindow.showWindow();

                        treePane.showCallSitesForSelection(nodes, zoomToCallSite);
                    }
            );
        }
    }
    
    /**
     * With exactly one node, no dialog is shown. With any other count, including an empty list,
     * the chooser is filled and opened. The selected site is read after setVisible returns, and
     * nothing is shown if the dialog was canceled.
     */
    public void showCallSitesForSelection(List<ExecutionEntry> nodes, boolean zoomToCallSite) {
        if (selectionDialog == null) {
            selectionDialog = new ExecutionSiteChooser(this);
        }
        
        // a single node is shown immediately without the dialog
        if (nodes.size() == 1) {
            showCallSiteForNode(nodes.get(0), zoomToCallSite);
        } else {
            selectionDialog.setExecutionSites(nodes);
            selectionDialog.setVisible(true);
            
            if (!selectionDialog.isCanceled()) {
                showCallSiteForNode(selectionDialog.getSelectedSite(), zoomToCallSite);
            }
        }
    }
    
    private void showCallSiteForNode(ExecutionEntry node, boolean zoomToFilter) {
        MainWindow mainWindow = (MainWindow)getOwnerWindow();
        // The warning appears only when the session has no pending data, no zoom to the filter was
        // asked for, and the warning has not been shown before.
        if (!mainWindow.getSession().hasPendingData() && !zoomToFilter && !notResolvedWarned) {
            MessageBanner alertPanel = getMessageBanner();

            alertPanel.setMessage(FrontendMessages.getMessage("call.sites.not.thread.resolved.label"));
            alertPanel.setVisible(true);
            
            notResolvedWarned = true;
        }

        // collect the keys along the first child of each level
        CallTreeNode2 dataNode = node.getNode();
        // The walk starts below the given node, so its own location is not added. For example,
        // with the chain N→A→B following first children, the keys are A then B, each built from
        // method id and line number. A node with no children gives an empty list.
        List<FrameLocation> keys = new ArrayList<FrameLocation>();
        while (dataNode.getChildCount() > 0) {
            dataNode = dataNode.getChild(0);

            keys.add(new FrameLocation(dataNode.getMethodId(), dataNode.getLineNumber()));
        }

        setExpansionKeys(keys);

        // Runs after the tree has been updated. It resets the thread status to all and the
        // selection to the default filter, then refreshes the holder's selection.
        getCallTree().runAfterUpdate(() -> {
            getThreadStatusFilter().select(ThreadStatus2.ALL);    
            
            setSelectionFilter(new SelectionFilter(SelectionMode.DEFAULT));
            
            getClassFilter().refreshSelection();
        });
    
        // Sends a tree request rooted at the node with no path. refreshPending then makes the
        // answer count as a repeat update.
        applyNodes(false, node.getNode(), null);
        
        refreshPending = true;
    }
    
    /**
     * Resetting requestId makes onCallSiteUpdate drop any call-site response already on its way.
     */
    @Override
    public void disableActions() {
        super.disableActions();
        
        requestId = -1;
    }
    
    /**
     * Reloads only when the session is connected and the recording state string equals "enabled".
     * The view is cleared first, then either the pending thread's tree or the normal view is
     * requested.
     */
    @Override
    public void refreshIfEnabled() {
        super.refreshIfEnabled();
        
        ProfilingSession profilingSession = ((MainWindow)getOwnerWindow()).getSession(); 
        if (profilingSession.isConnected()) {
            if (getRecordingState().equals("enabled")) {
                clearView();

                if (pendingThreadFilter != null) {
                    loadTreeForDataSource(pendingThreadFilter);

                } else {
                    updateView(false, false);
                }
            }
        }
    }
    
    
        
    /**
     * Available only for the "threads" and "cpu" view names, only while this panel is showing, and
     * only for a session that is not offline.
     */
    @Override
    public boolean isAvailableFor(String viewName) {
        return (viewName.equals("threads") || viewName.equals("cpu")) && isShowing() &&
                                                                         !((MainWindow)getOwnerWindow()).getSessionConf().isOffline();
    }

    /**
     * Offline sessions are ignored. Call-site and thread-stack responses are handled later through
     * SwingUtils.runLater, outside this synchronized method. All other data goes to the base
     * class.
     */
    @Override
    public synchronized void profilingDataAvailable(DataEvent event) {
        final ProfilingData response = event.getResponse();
        if (((MainWindow)getOwnerWindow()).getSessionConf().isOffline()) {        
            return;
        }
            
        if (response instanceof CallSiteResponse) {
            SwingUtils.runLater(() -> onCallSiteUpdate((CallSiteResponse)response));
        } else if (response instanceof ThreadStackResponse) {
            SwingUtils.runLater(() -> {
                    String threadsAlertLabel = FrontendMessages.getMessage("threads.contributing.to.call.stack.label");
                    showThreadStack((ThreadStackResponse)response, threadsAlertLabel, null);
            });
        } else {
            super.profilingDataAvailable(event);
        }

    }

    /**
     * Keeps the repeat flag so that the tree update from this refresh is applied as a repeat.
     */
    @Override
    public synchronized void updateView(boolean repeat, boolean useIdOnly) {
        super.updateView(repeat, useIdOnly);
        
        refreshPending = repeat;
    }
    
    /**
     * Unlike sendRequest, this does not reset the session or change refreshPending. It only
     * replaces requestId.
     */
    @Override
    protected void applyNodes(boolean repeat, CallTreeNode2 topNode, List<CallTreeNode2> path) {
        CallTreeRequest req = buildRequest(repeat, topNode, path);
        
        requestId = ((MainWindow)getOwnerWindow()).getSession().sendRequest(req);
    }
    
    /**
     * Combines the view mode, the view filter of the window's AnalysisViewHolder, the current
     * selection, the top node and path, the column settings, and an expansion mode derived from
     * repeat. configureRequest then completes the request.
     */
    private CallTreeRequest buildRequest(boolean repeat, CallTreeNode2 topNode, List<CallTreeNode2> path) {
        AnalysisViewHolder classFilter = getClassFilter();
                                      
        ViewSettings viewType = classFilter.getViewSettings();
        SelectionFilter selectionFilter = classFilter.getSelectionFilter();

        CallTreeRequest req = new CallTreeRequest(viewType.getViewMode(),
                ((MainWindow)getOwnerWindow()).getViewManager().getView(AnalysisViewHolder.class).getViewFilter(),
                selectionFilter.getSelection(),
                topNode,
                path,
                getColumnSettings(), getExpansionMode(repeat));
        
        return (CallTreeRequest)configureRequest(req);
    }

    /**
     * The session's request id for the sample request is used as the sample index.
     */
    @Override
    protected int getSampleIndex(SampleRequest _request)
    {
        return ((MainWindow)getOwnerWindow()).getSession().sendRequest(_request); 
    } 
    
    @Override
    public CommandType getQuickInfoCommand() {
        return CommandType.QUICK_INFO_INVOCATION_NODE;
    }
    
    @Override
    protected NodeDetailsView createDetailsView(CallTreeNode node) {
        return new CallSiteDetailsView(node, this, (TimeScale)updateActionsEnabled().getTimeScale());
    }
    
    /**
     * Sends one batch that pairs the keys with a request for the current top node and path. Its id
     * is not stored in requestId.
     */
    @Override
    public void expandPaths(List<FrameLocation> nodeKeys) {
        CallTreeRequest initialRequest = buildRequest(false, getTopNode(), getTopPath());
        
        ProfilingSession profilingSession = ((MainWindow)getOwnerWindow()).getSession(); 
        
        profilingSession.sendRequest(new CallTreeRequestList(nodeKeys, initialRequest));
    }


    @Override
    public synchronized void setTreeData(CallTreeNode2 dataNode, boolean repeat, List<FrameLocation> keys) {
        // When a thread is pending, the tree is walked depth first while a stack holds the current
        // node's ancestors. Each node whose key equals the thread id records the path to it.
        if (pendingThreadFilter != null) {
            final Long selectedThreadId = pendingThreadFilter.getId();

            final List<List<FrameLocation>> intermediateNodes = new ArrayList<List<FrameLocation>>();
            final Stack<CallTreeNode2> stack = new Stack<CallTreeNode2>();
            dataNode.traverse(new NoOpVisitor() {
                public boolean enter(CallTreeNode2 traversedNode) {
                    stack.push(traversedNode);

                    if (selectedThreadId.equals(traversedNode.getKey())) {
                        List<FrameLocation> keys = new ArrayList<FrameLocation>();
                        for (CallTreeNode2 node : stack) {
                            keys.add(new FrameLocation(node.getMethodId(), node.getLineNumber()));
                        }
                        // Stack iterates from bottom to top, so index 0 is the root, which is
                        // dropped. For example, R→T with T matching gives stack [R,T] and keys
                        // [T].
                        keys.remove(0);

                        intermediateNodes.add(keys);
                    }

                    return true;
                }

                public void exit(CallTreeNode2 traversedNode) {
                    stack.pop();
                }

                // preVisit and postVisit call enter and exit, so each push is matched by a pop and
                // the stack always mirrors the current path.
                @Override
                public void postVisit(Object visitedNode) {
                    exit((CallTreeNode2)visitedNode);
                }

                @Override
                public boolean preVisit(Object visitedNode) {
                    return enter((CallTreeNode2)visitedNode);
                }
            });

            // if the thread has call stack elements, just expand the first
            if (intermediateNodes.size() > 0) {
                // Only the first match is used. When no node matches, the caller's keys are kept.
                keys = intermediateNodes.get(0);
            } 
            
            // Clearing the filter limits its effect to the first tree update after
            // applyDataSource.
            pendingThreadFilter = null;
        }
        
        super.setTreeData(dataNode, repeat, keys);
    }
    
    private void onCallSiteUpdate(CallSiteResponse response) {
        if (response.getRequestId() != requestId) {
            // an outdated update may still be in the queue, ignore it.
            return;
        }
        
        // A thread id of 0 selects the default filter, and any other id selects that thread. While
        // a navigation target is set, this waits until the tree has been updated. Without thread
        // information, the holder's selection filter is restored instead.
        if (response.hasThread()) {
            final long threadId = response.getThreadId();
            
            Runnable r = () -> {
                if (threadId == 0) {
                    setSelectionFilter(new SelectionFilter(SelectionMode.DEFAULT));
                } else {
                    showThreadById(threadId);
                }

                getClassFilter().refreshSelection();
            };
            
            if (getNavigationState().getTarget() != null) {
                getCallTree().runAfterUpdate(r);
            } else {
                r.run();
            }
        } else {
            restoreSelectionFilter(getClassFilter().getSelectionFilter());
        }
        
        // refreshPending is read here and then reset, so only this update sees the stored repeat
        // state.
        setTreeData(response.getRootNode(), refreshPending, response.getKeys());
        refreshPending = false;
        
        finishUpdate();
        
        
        getMessageBanner().onResponse(response);
    }
  
    /**
     * Looks the thread up in the window's thread registry. An unknown id leaves the selection
     * filter unchanged and prints a line to standard error.
     */
    private void showThreadById(long threadId) {
        ThreadInfo2 threadInfo = (ThreadInfo2)((MainWindow)getOwnerWindow()).getViewManager().getThreadRegistry().getThread(threadId);
        if (threadInfo != null) {
            setSelectionFilter(new SelectionFilter(threadInfo));
        } else {
            System.err.println("Thread with ID " + threadId + " not found");
        }
    }
    
    @Override
    public ResetRootAction getButtonFactory() {
        return getClassFilter().getResetRootAction();
    }

    @Override
    public boolean isLiveSession() {
        return true;
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        
        updateToolbar();
    }
    
    @Override
    public TreeCellRenderer getCellRenderer2() {
        return new CallSiteRenderer(this);
    }

    @Override
    protected ViewListener createHeaderView() {
        return this;
    }

    /**
     * Collects the column, filter and sort settings, the time unit, scale and mode resolver, and
     * the record control into an InvocationTreeAction for the given root and nodes. This panel
     * serves as both header view and owner.
     */
    public InvocationTreeAction createCallSiteTreeModel(DefaultMutableTreeNode actionRootNode,
                                                        List<FrameLocation> selectedNodes, ActionSettings initialSettings) {
        ViewSettings tm = getThreadManager();
        ModeResolver timeQualifier = ((MainWindow)getOwnerWindow()).getSession().getModeResolver();
        DisplaySettings displaySettings = getDisplaySettings();

        return new InvocationTreeAction(actionRootNode,
                initialSettings,
                selectedNodes,
                getAggregationLevel(),
                tm.getColumnModel().getColumns(),
                tm.getFilterMode(),
                tm.getSortOrder(),
                createHeaderView(),
                getViewHolder().getFilterSettings(), 
                this,
                timeQualifier,
                displaySettings.getTimeUnit(),
                displaySettings.getScale(), null, null, 0L, getRecordControl()
                );
    }

    /**
     * Accepts only data requests whose status is not final.
     */
    @Override
    public boolean accepts(DataRequest.Status status) {
        return !status.isFinal();
    }

    /**
     * The probe type comes from the name of the node's parent, which must be a NamedTreeNode or
     * the cast fails. A null node gives null.
     */
    @Override
    protected ProbeType getNodeFilter(PayloadNode node) {
        if (node != null) {
            String rootNodeKind = ((NamedTreeNode)node.getParent()).getName();
            return ProbeType.fromName(rootNodeKind);
        } else {
            return null;
        }
    }
    
    /**
     * The raw selectedNodes list is passed on as a list of FrameLocation without any check.
     */
    @Override
    public AnalysisView buildNode(DefaultMutableTreeNode actionRootNode, List selectedNodes,
                                  ActionSettings initialSettings) {
        return createCallSiteTreeModel(actionRootNode, selectedNodes, initialSettings);
    }

}
