/*
 * Shows the invocation tree of a CPU view and keeps it in step with the profiling agent. Requests
 * for tree data are sent through the session's ProfilingController, and each one records its id in
 * requestId. Answers arrive as ThreadSnapshotData events, are moved onto the event thread, and are
 * applied only when their id matches the latest request. Jumping to an execution site either
 * filters this tree down to a call path, or switches to another open session frame and asks its
 * invocation tree to do the same. A method held for a later selection (pendingThread) is turned
 * into a filter path the next time a tree root is loaded.
 */
package com.zendeno.frontend.calltree3;

import com.welneria.framework.gui.TipPanel;
import com.welneria.framework.gui.views.ViewProvider;
import com.welneria.framework.gui.views.ViewRegistry;
import com.google.common.collect.Lists;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.calltree.CallTreeSelection;
import com.zendeno.core.calltree.FilterItem;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.calltree.ThreadInfo2;
import com.zendeno.core.comm.AgentCommand;
import com.zendeno.core.comm.events.ProfilingEvent;
import com.zendeno.core.recording.AggregationLevel;
import com.zendeno.core.recording.CallFilterRequest;
import com.zendeno.core.recording.SampledRequest;
import com.zendeno.core.recording.ThreadStatus2;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.comm.snapshot.RecordingStates;
import com.zendeno.core.snapshot.ThreadSnapshotData;
import com.zendeno.core.util.TreeVisitor;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.common.widgets.ExecutionSite;
import com.zendeno.frontend.widgets.ViewFilterPanel;
import com.zendeno.frontend.common.widgets.calltree.CallTreeFilterPanel;
import com.zendeno.frontend.common.widgets.nodes.CategoryNode;
import com.zendeno.frontend.common.widgets.threads.ThreadGroupFilter;
import com.zendeno.frontend.selector.threads.ThreadSelection;
import com.zendeno.frontend.views2.CpuView;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.analysis.actions.AbstractAnalysis;
import com.zendeno.frontend.analysis.actions.AnalysisOptions;
import com.zendeno.frontend.analysis.actions.InvocationTreeAnalysis;
import com.zendeno.frontend.calltree2.AbstractCallTreeEntry;
import com.zendeno.frontend.views.base.calltree.CallSiteChooser;
import com.zendeno.frontend.views.base.calltree.CallTreeModel;
import com.zendeno.frontend.views.base.calltree.NodePresenter;
import com.zendeno.frontend.calltree2.PayloadTreeNode;
import com.zendeno.frontend.calltree2.ProbeRunControl;
import com.zendeno.frontend.views.base.calltree.buttons.TreeButtonFactory;
import com.zendeno.frontend.viewselector.toolbar.RecordAction;
import com.zendeno.frontend.treeview2.TreeNode2;
import com.zendeno.frontend.views.base.tree.TreeViewBase;
import com.zendeno.settings.ProbeType;
import com.zendeno.view.config.option.TimeUnit2;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class InvocationTreeView extends TreeViewBase {

    /**
     * Holds the id of the most recently sent tree request, and -1 before any request or after a
     * session reset. applyProfilingData ignores responses with any other id.
     */
    private int requestId = -1;
    /**
     * When true, the next tree applied by applyProfilingData is loaded from scratch. It is reset
     * to false after each applied response.
     */
    private boolean refreshPending = false;
    private CallSiteChooser callSiteChooser;
    /**
     * A method waiting to be selected. resetSortState sends a request for it, and loadTreeRoot
     * uses and then clears it.
     */
    private MethodInfo2 pendingThread;
    /**
     * Makes sure the thread-resolution tip is shown at most once for each view instance.
     */
    private boolean threadWarningShown;


    public InvocationTreeView(CpuView cpuView) {
        super(cpuView);

        setViewType(ViewType.CALL_TREE);

        // Registers this view with the session controller as a listener for ThreadSnapshotData
        // commands and as a trigger listener.
        ProfilingController controller = ((SessionFrame) getFrame()).getController();
        controller.addCommandListener(ThreadSnapshotData.class, this);
        controller.addTriggerListener(this);
    }

    public CpuView getCpuView() {
        return (CpuView) getFrontendDataView();
    }

    @Override
    protected ThreadSelection getThreadSelection() {
        return getCpuView().getDataFilter();
    }

    @Override
    protected void refreshView(boolean reset, boolean keepOpenNodes) {
        getCpuView().refresh(reset, keepOpenNodes);
    }

    @Override
    protected RecordAction getRecordAction() {
        return getCpuView().getRecordAction();
    }

    @Override
    public boolean supportsSorting() {
        return true;
    }

    @Override
    protected ViewFilterPanel createFilterPanel() {
        return new CallTreeFilterPanel((SessionFrame) getFrame());
    }

    @Override
    public ProbeRunControl getProbeRunControl() {
        return getCpuView().getSnapshotData();
    }

    // override this method to allow for a call site to be selected and
    // to bring the correct frame to front
    @Override
    protected void openExecutionSite(ExecutionSite site, TreePath path) {
        // The site's line number is carried as bci and used as the call-site key in every request
        // below.
        long threadId = site.getThreadId();
        int bci     = site.getLineNumber();
        // A thread id of 0 means the site belongs to this frame, so it is opened locally and the
        // call site is selected here.
        if (threadId == 0) {
            super.openExecutionSite(site, path);
            selectCallSite(bci);
        } else {
            // find live session or snapshot
            List<SessionFrame> frames = FrontendApplication.getInstance().findRemoteFrames(threadId);
            // Other frames are tried only if at least one remote frame was found. A separate
            // dialog explains each of the two failure cases.
            if (frames.size() > 0) {
                // filter out all session frames that didn't record the call site
                frames = filterViewsWithCallSites(frames, bci);
                if (frames.size() > 0) {
                    // chooseFrame may return null, and in that case nothing is opened and no
                    // dialog is shown.
                    SessionFrame otherFrame = chooseFrame(frames);
                    if (otherFrame != null) {
                        ViewRegistry registry = otherFrame.getMainPanel().getRegistry();
                        InvocationTreeView treeView = registry.getView(InvocationTreeView.class);
                        // The remote frame's tree view is attached before the call site is
                        // selected in it, and that frame's details are shown last.
                        registry.attachView(treeView);
                        treeView.selectCallSite(bci);
                        otherFrame.showDetails();
                    }
                } else {
                    IconLoader.showDialog(this, "Call site not found",
                                     "The call site could not be found in the window that shows the remote VM.\n" +
                                     "\n" +
                                     "Maybe recording was not active in the remote VM when the execution " +
                                     "site was recorded.", 2);
                }
            } else {
                IconLoader.showDialog(this, "Remote VM is not open",
                                 "No live profiling session or snapshot is open for the remote VM.\n\n" +
                                 "If you open the snapshot or connect to the profiled VM, ZendeNo " +
                                 "will be able to\njump to the call site in that window",
                                     2);
            }
        }
    }

    @Override
    public NodePresenter createPresenter(CallTreeNode node, CallTreeModel model) {
        return new TreeNode2(node, model);
    }

    /**
     * Keeps a frame only if its controller answers a method-level invocation tree request for this
     * bci with data that has a non-null thread list. Each frame is asked in turn, one after
     * another.
     */
    private List<SessionFrame> filterViewsWithCallSites(List<SessionFrame> sessionFrames, int bci) {
        List<SessionFrame> result = Lists.newArrayList();
        for (SessionFrame sessionFrame : sessionFrames) {
            ProfilingController controller = sessionFrame.getController();
            ThreadSnapshotData data = controller.requestCommand(AgentCommand.INVOCATION_TREE_UPDATE,
                                          new SampledRequest(AggregationLevel.METHOD,
                                              getNodes(), bci), ThreadSnapshotData.class);
            if (data != null && data.getThreadList() != null) {
                result.add(sessionFrame);
            }
        }
        return result;
    }

    /**
     * The request uses the current aggregation level, the current nodes and the CPU view's thread
     * selection.
     */
    public void selectCallSite(int bci) {
        submitRequest(new SampledRequest(getAggregationLevel(),
                      getNodes(), bci).setThreadSelection(getCpuView().getSelection()));
    }

    public void restoreSelection(MethodInfo2 method) {
        pendingThread = method;
    }

    /**
     * Forces method-level aggregation first, so the request and the thread selection narrowed to
     * the method use the same level.
     */
    private void selectMethod(MethodInfo2 method) {
        setAggregationLevel(AggregationLevel.METHOD);
        submitRequest(new SampledRequest(getAggregationLevel(), getNodes(), method)
                .setThreadSelection(getCpuView().getSelection().select(method)));
    }

    /**
     * Resets the thread status filter to ALL and drops the controller's queued requests before
     * sending. It stores the new id so that only this answer is applied, and it marks the result
     * to load from scratch.
     */
    private void submitRequest(SampledRequest request) {
        getThreadStatusControl().setStatus(ThreadStatus2.ALL);
        ((SessionFrame) getFrame()).getController().clearPendingRequests();
        requestId = ((SessionFrame) getFrame()).getController().sendInvocationTreeUpdate(request);
        refreshPending = true;
    }

    @Override
    protected void applyNodes(final List<CallTreeSelection> selections,
            TreePath path, final SessionFrame remoteFrame) {
        // thread is true when the thread selection has no explicit thread ids. It is worked out
        // here, before the lambda, so the remote view gets this view's value.
        boolean thread = getThreadSelection().getThreadIds() == null;
        if (remoteFrame == null) {
            super.applyNodes(selections, path, null);
            chooseExecutionSite(selections, thread);
        } else {
            ProfilingController controller = remoteFrame.getController();
            controller.clearPendingRequests();
            // For a remote frame, pending requests there are cleared first. The remote view is
            // attached and shown, and the site is chosen only in the callback given to pingAgent.
            controller.pingAgent(() -> {
                ViewRegistry registry = remoteFrame.getMainPanel().getRegistry();
                InvocationTreeView treeView = registry.getView(InvocationTreeView.class);
                registry.attachView(treeView);
                remoteFrame.showDetails();
                treeView.chooseExecutionSite(selections, thread);
            });
        }
    }

    /**
     * The chooser is created on first use and reused afterwards. With exactly one selection it is
     * skipped. Otherwise the user picks a site, and nothing happens if the chooser reports it was
     * cancelled.
     */
    public void chooseExecutionSite(List<CallTreeSelection> selections, boolean thread) {
        if (callSiteChooser == null) {
            callSiteChooser = new CallSiteChooser(this);
        }
        if (selections.size() == 1) {
            showExecutionSite(selections.get(0), thread);
        } else {
            callSiteChooser.applyCallSites(selections);
            callSiteChooser.setVisible(true);
            if (!callSiteChooser.isCancelled()) {
                showExecutionSite(callSiteChooser.getSelected(), thread);
            }
        }
    }

    private void showExecutionSite(CallTreeSelection selectedSite, boolean thread) {
        // The tip appears only when the controller reports no monitor, the selection is not
        // per-thread, and the tip has not been shown before.
        if (!((SessionFrame) getFrame()).getController().isMonitorAvailable() && !thread && !threadWarningShown) {
            TipPanel tipPanel = getTipPanel();
            tipPanel.setMessage("Call sites are not thread-resolved. " +
                "The selected execution site may also show executions initiated from other threads.");
            tipPanel.setVisible(true);
            threadWarningShown = true;
        }

        // build the filter path from the selected call site
        CallTreeNode treeNode = selectedSite.getNode();
        List<FilterItem> items = new ArrayList<FilterItem>();
        // Follows the first child down to a leaf. The path leaves out the selected node itself, so
        // a chain S→A→B gives the items [A, B].
        while (treeNode.getChildCount() > 0) {
            treeNode = treeNode.getChild(0);
            items.add(new FilterItem(treeNode.getMethodId(), treeNode.getLineNumber()));
        }
        setCallSiteFilter(items);
        // Records with the memento a step that resets thread status and selection to all threads
        // and refreshes the whole CPU view.
        getMemento().record(() -> {
            getThreadStatusControl().setStatus(ThreadStatus2.ALL);
            changeThreadSelection(new ThreadSelection(ThreadGroupFilter.ALL_GROUPS));
            getCpuView().refreshAll();
        });

        // Loads the subtree of the selected node, and the flag below makes that answer replace the
        // tree from scratch.
        loadNodes(false, selectedSite.getNode(), null);

        refreshPending = true;
    }

    @Override
    public void onSessionReset() {
        super.onSessionReset();
        // Clearing the id makes responses to requests sent before the reset stop matching.
        requestId = -1;
    }

    @Override
    public void resetSortState() {
        super.resetSortState();

        // Nothing is requested unless the controller is connected and the view state is the string
        // "enabled". A pending method takes priority over a plain refresh.
        if (((SessionFrame) getFrame()).getController().isConnected()) {
            if (getState().equals("enabled")) {
                reapplySelection();
                if (pendingThread != null) {
                    selectMethod(pendingThread);
                } else {
                    refresh(false, false);
                }
            }
        }
    }

    @Override
    public boolean accepts(String viewID) {
        // Accepts only the "threads" and "cpu" view ids, and only while this view is showing and
        // the session is not monitor-only.
        return (viewID.equals("threads") ||
               viewID.equals("cpu")) &&
               isShowing() && !((SessionFrame) getFrame()).getSessionConf().isMonitorOnly();
    }

    @Override
    public synchronized void profilingDataAvailable(final ProfilingEvent event) {
        final ProfilingData data = event.getData();
        // Monitor-only sessions ignore every event. Data that is not a ThreadSnapshotData goes to
        // the base class, and thread snapshot data is applied later through IconLoader.runOnEdt.
        if (((SessionFrame) getFrame()).getSessionConf().isMonitorOnly()) {
            return;
        }
        if (!(data instanceof ThreadSnapshotData)) {
            super.profilingDataAvailable(event);
            return;
        }

        IconLoader.runOnEdt(() -> applyProfilingData((ThreadSnapshotData) data));
    }

    @Override
    public synchronized void refresh(boolean reset, boolean keepOpenNodes) {
        super.refresh(reset, keepOpenNodes);
        // The from-scratch flag follows the reset argument of the latest refresh.
        refreshPending = reset;
    }

    @Override
    protected void loadNodes(boolean loadAgain, CallTreeNode parent,
            List<CallTreeNode> path) {
        CpuView classCpu = getCpuView();
        ProbeRunControl startingPoint = classCpu.getSnapshotData();
        ThreadSelection threadSelection = classCpu.getDataFilter();
        // The request combines the snapshot interval, the CpuView session id, the selected thread
        // ids, the parent node and path, the display status and load hints. It goes through
        // prepareRequest before sending, and its id replaces requestId.
        SampledRequest request = new SampledRequest(
                startingPoint.getInterval(),
                ((SessionFrame) getFrame()).getMainPanel().getView(CpuView.class).getSessionId(),
                threadSelection.getSelectionIds(), parent, path, getDisplayStatus(),
                getLoadHints(loadAgain));
        requestId = ((SessionFrame) getFrame()).getController().sendInvocationTreeUpdate((SampledRequest) prepareRequest(request));
    }

    @Override
    protected int sendCallFilterRequest(CallFilterRequest request) {
        return ((SessionFrame) getFrame()).getController().sendCallFilterRequest(request);
    }

    @Override
    protected AgentCommand getQuickInfoCommand() {
        return AgentCommand.QUICK_INFO_INVOCATION_NODE;
    }

    @Override
    protected AbstractCallTreeEntry createEntry(NodePresenter presenter) {
        return new CallTreeNodeView(presenter, getQuickInfoCommand(), (TimeUnit2) getSessionSettings().getTimeUnit());
    }

    @Override
    public synchronized void loadTreeRoot(CallTreeNode root, boolean fromScratch, List<FilterItem> threadList) {
        // Does a depth-first search in which the stack holds the path from the root to the current
        // node. Every node whose method id equals the pending method's id adds a copy of that path
        // as filter items.
        if (pendingThread != null) {
            final Long target = pendingThread.getId();
            final List<List<FilterItem>> matches = Lists.newArrayList();
            final Stack<CallTreeNode> stack = new Stack<CallTreeNode>();
            root.visit(new TreeVisitor() {
                public boolean visit(CallTreeNode node) {
                    stack.push(node);
                    if (target.equals(node.getMethodId())) {
                        List<FilterItem> items = Lists.newArrayList();
                        // Stack iterates from the bottom, so the items run in order from the root
                        // to the match.
                        for (CallTreeNode cn : stack) {
                            items.add(new FilterItem(cn.getMethodId(), cn.getLineNumber()));
                        }
                        // remove first item since that's the root node
                        items.remove(0);
                        matches.add(items);
                    }
                    return true;
                }

                public void leave(CallTreeNode node) {
                    stack.pop();
                }

                @Override
                public void postVisit(Object object) {
                    leave((CallTreeNode) object);
                }

                @Override
                public boolean preVisit(Object object) {
                    return visit((CallTreeNode) object);
                }
            });
            if (matches.size() > 0) {
                // Only the first match found in visiting order replaces the given thread list. The
                // pending method is cleared even when there are no matches.
                threadList = matches.get(0);
            }
            pendingThread = null;
        }
        super.loadTreeRoot(root, fromScratch, threadList);
    }

    private void applyProfilingData(ThreadSnapshotData snapshotData) {
        // Responses whose id differs from the last request sent are dropped before anything else
        // happens.
        if (snapshotData.getRequestId() != requestId) {
            return; // stale response
        }

        if (snapshotData.isComplete()) {
            final long threadId = snapshotData.getThreadId();
            Runnable runnable = () -> {
                // On a complete answer, a thread id of 0 selects all thread groups, and any other
                // id selects that thread if the main panel knows it. The whole CPU view is then
                // refreshed.
                if (threadId == 0) {
                    changeThreadSelection(new ThreadSelection(ThreadGroupFilter.ALL_GROUPS));
                } else {
                    showThread(threadId);
                }
                getCpuView().refreshAll();
            };
            // The change is recorded through the memento only while the tree has a selected node.
            // Otherwise it runs straight away.
            if (getTreeHolder().getSelectionNode() != null) {
                getMemento().record(runnable);
            } else {
                runnable.run();
            }
        } else {
            // An incomplete answer re-applies the CPU view's current data filter instead of
            // changing the thread selection.
            applyThreadSelection(getCpuView().getDataFilter());
        }
        // refreshPending decides whether the root replaces the tree from scratch. It is cleared
        // right after, so only one response uses it.
        loadTreeRoot(snapshotData.getRootNode(), refreshPending, snapshotData.getThreadList());
        refreshPending = false;
        resetPendingState();
        getTipPanel().setData(snapshotData);
    }

    private void showThread(long threadId) {
        ThreadInfo2 thread = (ThreadInfo2) ((SessionFrame) getFrame()).getMainPanel().getThreads().getThreadById(threadId);
        if (thread != null) {
            changeThreadSelection(new ThreadSelection(thread));
        } else {
            // An unknown id is reported on standard error and the thread selection is left
            // unchanged.
            System.err.println("Thread with ID " + threadId + " not found");
        }
    }

    @Override
    public TreeButtonFactory getRootButtonFactory() {
        return getCpuView().getTreeButtonFactory();
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    @Override
    protected void setup() {
        super.setup();
        applyInitialState();
    }

    @Override
    public TreeCellRenderer createCellRenderer() {
        return new CallSiteHelp(this);
    }

    // TreeViewBase
    @Override
    protected ViewProvider getViewProvider() {
        return this;
    }

    public InvocationTreeAnalysis createTreeModel(DefaultMutableTreeNode tree, List<FilterItem> filterItems,
                                               AnalysisOptions options) {
        // Gathers the probe run bounds and snapshot id, the controller's snapshot, the aggregation
        // level, the data view's selection and the filter panel's text and selection into one
        // InvocationTreeAnalysis.
        ProbeRunControl cpu = getProbeRunControl();
        SnapshotData snapshot = ((SessionFrame) getFrame()).getController().getSnapshot();
        ViewFilterPanel filterPanel = getFilterPanel();
        return new InvocationTreeAnalysis(tree, options, filterItems,
                getAggregationLevel(),
                cpu.getSnapshot().getId(),
                cpu.getStart(), cpu.getEnd(),
                getViewProvider(), getFrontendDataView().getSelection(), this, snapshot, filterPanel.getFilterText(),
                    filterPanel.getSelection());
    }

    @Override
    public boolean isCallSiteAllowed(RecordingStates.RecordedState state) {
        return !state.isAvailable();
    }

    @Override
    protected ProbeType probeTypeOf(PayloadTreeNode payloadNode) {
        if (payloadNode != null) {
            // The probe type is looked up by the name of the payload node's parent, which is cast
            // to CategoryNode. A null node gives null.
            return ProbeType.getByName(((CategoryNode) payloadNode.getParent()).getName());
        }
        return null;
    }

    @Override
    public AbstractAnalysis createFor(DefaultMutableTreeNode treeNode, List filterItems, AnalysisOptions options) {
        return createTreeModel(treeNode, filterItems, options);
    }
}
