/*
 * Shows CPU call-tree data in invocation mode and lets the user jump to call sites, either in this
 * window or in another window that shows the remote VM. Subtrees are requested as a LimitedRequest
 * through the owner's command executor with INVOCATION_TREE_UPDATE, and refreshTree handles each
 * reply inside SwingUtils.runLater. The reply handler adjusts the thread selection, filters the
 * call stack to a node path, clears refreshPending and updates the warning panel. refreshPending
 * is set after a tree request or call-site jump and is consumed by the next reply. pendingMethod
 * is set from outside, is turned into a method request in onResume, and is used once and cleared
 * in filterCallStack.
 */
package com.zendeno.frontend.callsites;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TipPanel;
import com.welneria.framework.gui.nodes.Node2;
import com.welneria.framework.gui.nodes.TreeBase;
import com.zendeno.settings.Probe2;
import com.zendeno.display.units.TimeScale;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.snapshot.NodeTreeResponse;
import com.zendeno.core.snapshot.SimpleLongListResponse;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.core.snapshot.SubtreeData;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.calltree.request.FilterRequest;
import com.zendeno.core.calltree.request.LimitedRequest;
import com.zendeno.core.calltree.request.PayloadList;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ExecutionSite;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.model.ViewFilter;
import com.zendeno.core.util.TreeVisitor;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.CallSiteNode;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.frontend.calltree.legend.ClassesFilterView;
import com.zendeno.frontend.d.b.thread.ThreadGroup;
import com.zendeno.frontend.d.b.thread.ThreadSelection;
import com.zendeno.frontend.ui.display.tree.ProbeTreeNode;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.sections.ViewType;
import com.zendeno.frontend.callstack.view.AbstractCallTreeView;
import com.zendeno.frontend.sections.common.callstack.InvocationTreeNode;
import com.zendeno.frontend.sections.common.calltree.CallTreeNode;
import com.zendeno.frontend.calltree2.ExecutionSiteDialog;
import com.zendeno.frontend.calltree2.PayloadTreeNode;
import com.zendeno.frontend.calltree2.ThreadSelectionManager;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.calltree.actions.ResetRootAction;
import com.zendeno.frontend.sections.common.cells.CellModel;
import com.zendeno.frontend.sections.common.nodes.items.CallSiteItem;
import com.zendeno.frontend.sections.common.nodes.items.ItemRoot;
import com.zendeno.frontend.sections.common.nodes.items.TreeItem;
import com.zendeno.frontend.toolbar.actions.RecordingAction;
import com.zendeno.frontend.callstack.nodes.WarningPanel;
import com.zendeno.frontend.cpu.view.CpuMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.function.Consumer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class CallSiteTreeView extends AbstractCallTreeView {
	/* Instance fields */
	private boolean refreshPending = false;
	/**
	 * Created by the first showCallSites call and reused for every later call.
	 */
	private ExecutionSiteDialog sitesDialog;
	/**
	 * Method whose node path should be expanded; onResume requests a tree for it, and
	 * filterCallStack clears it after one use.
	 */
	private MethodDescriptor2 pendingMethod;

	/**
	 * Keeps the unresolved-thread warning to a single showing, since nothing in this view resets
	 * it.
	 */
	private boolean warnedUnresolved;

	/* Constructor */
	public CallSiteTreeView(CpuView view) {
		super(view);
		setPolicy(ViewType.CALL_TREE);
		FrontendContext owner = (FrontendContext)getOwner();
		// Registers the view with the owner's event bus as soon as it is built.
		owner.getEventBus().register(this);
	}

	/**
	 * Returns the enclosing CpuView; most overrides below pass their work to it.
	 */
	public CpuView getSelectedClassName() {
		return (CpuView)getViewComponent();
	}

	@Override
	protected boolean supportsSelection() {
		return true;
	}

	@Override
	protected ThreadSelection getCurrentFilter() {
		return getSelectedClassName().getSelectedThreadSelection();
	}

	@Override
	protected void reload(boolean stageBegin, boolean stageEnd) {
		getSelectedClassName().refreshAll(stageBegin, stageEnd);
	}

	@Override
	protected RecordingAction getRecorder() {
		return getSelectedClassName().getRecordingAction();
	}

	@Override
	public boolean isInvocationMode() {
		return true;
	}

	@Override
	protected ViewFilterPanel createBottomPanel() {
		return new ClassesFilterView((FrontendContext)getOwner());
	}

	@Override
	public ThreadSelectionManager getDataManager() {
		return getSelectedClassName().getSelectionManager();
	}

	@Override
	protected ViewFilter createSessionOptions() {
		return getFilterPanel().createFilterSpec();
	}

	@Override
	public void activateCallSite(CallSiteNode callSite, TreePath path) {
		long remoteVmId = callSite.getRemoteVmId();
		int callSiteId = callSite.getCallSiteId();
		// A remote VM id of 0 means the call site belongs to this window's session, so it is
		// opened here; any other id means searching the windows that show that VM.
		if (remoteVmId == 0) {
			super.activateCallSite(callSite, path);
			showInvocationAt(callSiteId);
		}
		else {
			FrontendApplication app = FrontendApplication.getInstance();
			List<FrontendContext> allObservers = app.findWindowsForId(remoteVmId);
			if (!allObservers.isEmpty()) {
				// Keeps only the windows whose own tree actually contains the call site.
				List<FrontendContext> sessionsWithMethod = filterSessionsWithMethod(allObservers, callSiteId);
				if (!sessionsWithMethod.isEmpty()) {
					FrontendContext c = pickWindow(sessionsWithMethod);
					// pickWindow may return null, and then nothing is shown and no message
					// appears.
					if (c != null) {
						TreeBase nodeTree = c.getSessionManager().getNodeTree();
						CallSiteTreeView view = nodeTree.findOfType(CallSiteTreeView.class);
						nodeTree.setActiveNode(view);
						view.showInvocationAt(callSiteId);
						c.refreshTitle();
					}
				}
				else {
					// Shown when windows for the remote VM are open but none of them contains the
					// call site.
					DialogUtil.showMessage(this, CpuMessages.getString("call.site.not.found.alert"),
						CpuMessages.getText("call.site.not.found.message", "The call site could not be found in the window that shows the remote VM.\n\nMaybe recording was not active in the remote VM when the execution site was recorded."), 2);
				}
			}
			else {
				DialogUtil.showMessage(this, CpuMessages.getString("remote.vm.not.open.alert"),
					CpuMessages.getText("remote.vm.not.open.message", "No live profiling session or snapshot is open for the remote VM.\n\nIf you open the snapshot or connect to the profiled VM, ZendeNo will be able to\njump to the call site in that window"), 2);
			}
		}
	}

	@Override
	public CallTreeNode createNode(CallTreeNode2 node, ThreadTreeModel model) {
		return new InvocationTreeNode(node, model);
	}

	/**
	 * Sends one synchronous INVOCATION_TREE_UPDATE to each window at METHOD aggregation, so the
	 * caller waits for every window in turn. A window is kept only when its reply and the reply's
	 * node list are both non-null.
	 */
	private List<FrontendContext> filterSessionsWithMethod(List<FrontendContext> allObservers, int callSiteId) {
		List<FrontendContext> observers = new ArrayList<>();
		for (FrontendContext window: allObservers) {
			SubtreeData subtree = window.getCommandExecutor().executeSync(CommandType.INVOCATION_TREE_UPDATE, new LimitedRequest(AggregationLevel.METHOD, getTargetFilter(), callSiteId), SubtreeData.class);
			if (subtree != null && subtree.getNodes() != null) {
				observers.add(window);
			}
		}
		return observers;
	}

	public void showInvocationAt(int callSiteId) {
		// Uses the current aggregation and limits the request to the CpuView's current tracking.
		requestTree((LimitedRequest)new LimitedRequest(getAggregation(), getTargetFilter(), callSiteId).withTracking(getSelectedClassName().getTracking()));
	}

	public void setPendingMethod(MethodDescriptor2 targetMethod) {
		pendingMethod = targetMethod;
	}

	private void showMethod(MethodDescriptor2 method) {
		// Forces METHOD aggregation before the request is built, and narrows tracking to the given
		// method.
		setAggregationLevel(AggregationLevel.METHOD);
		requestTree((LimitedRequest)new LimitedRequest(getAggregation(), getTargetFilter(), method).withTracking(getSelectedClassName().getTracking().filterFor(method)));
	}

	private void requestTree(LimitedRequest request) {
		// Widens the scope to ALL and clears the event bus before sending, so earlier restrictions
		// do not hide the requested site.
		getFilterState().setScope(CallTreeScope.ALL);
		((FrontendContext)getOwner()).getEventBus().clear();
		refreshTree(request, null, false);
		// Set after the asynchronous request has been sent; the reply reads it later inside
		// SwingUtils.runLater.
		refreshPending = true;
	}

	@Override
	protected void showMergedCallSites(List<ExecutionSite> sites, TreePath path, FrontendContext c) {
		// True when the current filter holds no explicit thread list.
		boolean sameThreads = getCurrentFilter().getThreads() == null;
		if (c == null) {
			super.showMergedCallSites(sites, path, null);
			showCallSites(sites, sameThreads);
		}
		else {
			EventBus eventBus2 = c.getEventBus();
			eventBus2.clear();
			eventBus2.postLater(() -> {
				TreeBase nodeTree = c.getSessionManager().getNodeTree();
				CallSiteTreeView view = nodeTree.findOfType(CallSiteTreeView.class);
				nodeTree.setActiveNode(view);
				c.refreshTitle();
				view.showCallSites(sites, sameThreads);
			});
		}
	}

	public void showCallSites(List<ExecutionSite> sites, boolean sameThreads) {
		if (sitesDialog == null) {
			sitesDialog = new ExecutionSiteDialog(this);
		}
		// A single site is shown directly. For several sites the dialog is shown, and afterwards
		// the site from getCredentials() is shown only when isReady() reports false.
		if (sites.size() == 1) {
			showCallSite(sites.get(0), sameThreads);
		}
		else {
			sitesDialog.setSites(sites);
			sitesDialog.setVisible(true);
			if (!sitesDialog.isReady()) {
				showCallSite(sitesDialog.getCredentials(), sameThreads);
			}
		}
	}

	private void showCallSite(ExecutionSite site, boolean sameThreads) {
		// Warns only when the executor reports unresolved threads, the caller did not keep the
		// same threads, and no warning has been shown yet.
		if (!((FrontendContext)getOwner()).getCommandExecutor().isThreadResolved() && !sameThreads && !warnedUnresolved) {
			TipPanel tip = getWarningPanel();
			tip.setMessage(CpuMessages.getString("call.sites.not.thread.resolved.label"));
			tip.setVisible(true);
			warnedUnresolved = true;
		}
		CallTreeNode2 node = site.getCallTree();
		List<ObjectLocation> nodePath = new ArrayList<>();
		// Follows only the first child at each level down to a leaf and records key and line
		// number, leaving out the root. For example, root R → A → B gives [A, B].
		while (node.getChildCount() > 0) {
			node = node.getChild(0);
			ObjectLocation id = new ObjectLocation(node.getNodeKey(), node.getLineNumber());
			nodePath.add(id);
		}
		// Deferred until the refresh runner is ready: scope ALL, all threads, then the CpuView
		// views are refreshed.
		getRefreshComponentsRunner().runWhenReady(() -> {
			getFilterState().setScope(CallTreeScope.ALL);
			selectThreads(new ThreadSelection(ThreadGroup.ALL_THREADS));
			getSelectedClassName().refreshViews();
		});
		// Rebuilds the tree from the site's own call tree, with the collected path as filter items
		// and no excluded nodes.
		updateTree(false, site.getCallTree(), null, nodePath, false);
		getTreeComponent().requestFocus();
		refreshPending = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		FrontendContext c = (FrontendContext)getOwner();
		// Acts only while the event bus is active and the "enabled" card is showing; a pending
		// method takes priority over a plain refresh.
		if (c.getEventBus().isActive() && getCurrentCard().equals("enabled")) {
			refreshTitle();
			if (pendingMethod != null) {
				showMethod(pendingMethod);
			}
			else {
				requestRefresh(false, false);
			}
		}
	}

	@Override
	public boolean shouldShowTab(String view) {
		// The "threads" and "cpu" tabs are offered only while this view is showing and the session
		// is not read-only.
		return (view.equals("threads") || view.equals("cpu")) && isShowing() && !((FrontendContext)getOwner()).getSessionConf().isReadOnly();
	}

	@Override
	public synchronized void requestRefresh(boolean stageBegin, boolean stageEnd) {
		super.requestRefresh(stageBegin, stageEnd);
		// Overwrites any earlier true value with stageBegin.
		refreshPending = stageBegin;
	}

	@Override
	protected void updateTree(boolean stageBegin, CallTreeNode2 root, List<CallTreeNode2> excludedNodes, List<ObjectLocation> filterItems, boolean selectionChanged) {
		LimitedRequest request = buildRequest(stageBegin, root, excludedNodes);
		refreshTree(request, filterItems, selectionChanged);
	}

	/**
	 * Combines the selection manager's aggregation, the CpuView's call-tree nodes, the selected
	 * threads, the root, the excluded nodes, the thread status and the sample mode. The request is
	 * passed through sendRequest and cast back to LimitedRequest.
	 */
	private LimitedRequest buildRequest(boolean stageBegin, CallTreeNode2 root, List<CallTreeNode2> excludedNodes) {
		CpuView view = getSelectedClassName();
		ThreadSelectionManager selMgr = view.getSelectionManager();
		ThreadSelection viewSelection = view.getSelectedThreadSelection();
		return (LimitedRequest)sendRequest(new LimitedRequest(
				selMgr.getAggregation(), ((FrontendContext)getOwner()).getSessionManager().findView(CpuView.class).getCallTreeNodes(),
				viewSelection.getThreads(), root, excludedNodes, getThreadStatus(), getSampleMode(stageBegin)
		));
	}

	@Override
	protected void expandNode(PayloadList request, Consumer<NodeTreeResponse> consumer) {
		FrontendContext owner = (FrontendContext)getOwner();
		owner.getCommandExecutor().execute(CommandType.EXPAND_INVOCATION_NODE, request, NodeTreeResponse.class, consumer);
	}

	@Override
	public CommandType getQuickInfoType() {
		return CommandType.QUICK_INFO_INVOCATION_NODE;
	}

	@Override
	protected CellModel createCellModel(CallTreeNode node) {
		return new CallSiteStatsNode(node, this, (TimeScale)getProfilingData().getTimeScale());
	}

	@Override
	protected WarningPanel createWarningPanel() {
		return new CallSiteWarningPanel((FrontendContext)getOwner());
	}

	@Override
	public void findThreads2(List<ObjectLocation> nodeIds) {
		// Uses the current root and excluded nodes so the thread search matches the displayed
		// tree; the result list is shown on the Swing thread.
		LimitedRequest request = buildRequest(false, getCurrentRootNode(), getExcludedNodes());
		FilterRequest filterRequest = new FilterRequest(nodeIds, request);
		FrontendContext owner = (FrontendContext)getOwner();
		owner.getCommandExecutor().execute(CommandType.FIND_CALL_TREE_THREAD, filterRequest, SimpleLongListResponse.class, (response) -> {
			SwingUtils.runLater(() -> {
				showThreadList(response, CpuMessages.getString("threads.contributing.to.call.stack.label"), null);
			});
		});
	}

	@Override
	public synchronized void filterCallStack(CallTreeNode2 nodeData, boolean selectionChanged, List<ObjectLocation> nodeIds) {
		// When a method is pending, the tree is walked depth-first while a stack tracks the
		// current path. Every node whose key equals the method id records that path with the root
		// removed; for example, R → A → M gives [A, M]. The first match replaces nodeIds, and
		// nodeIds is left unchanged when nothing matches.
		if (pendingMethod != null) {
			final Long methodId = pendingMethod.getMethodId();
			final List<List<ObjectLocation>> matches = new ArrayList<>();
			Stack<CallTreeNode2> path = new Stack<>();
			// Collect the path below the root to every node of the pending method
			nodeData.accept(new TreeVisitor() {
				public boolean enterNode(CallTreeNode2 node) {
					path.push(node);
					if (methodId.equals(node.getNodeKey())) {
						List<ObjectLocation> ids = new ArrayList<>();
						// Stack iterates from the bottom, so each path runs from the root down to
						// the match.
						for (CallTreeNode2 n: path) {
							ids.add(new ObjectLocation(n.getNodeKey(), n.getLineNumber()));
						}
						// Removes the root so that the path, like the ones built elsewhere, starts
						// below the root.
						ids.remove(0);
						matches.add(ids);
					}
					return true;
				}

				public void exitNode(CallTreeNode2 node) {
					path.pop();
				}

				// preVisit and postVisit pass to enterNode and exitNode, which keeps the path
				// stack in step with the walk.
				@Override
				public void postVisit(Object arg0) {
					exitNode((CallTreeNode2)arg0);
				}

				@Override
				public boolean preVisit(Object arg0) {
					return enterNode((CallTreeNode2)arg0);
				}
			});
			if (!matches.isEmpty()) {
				nodeIds = matches.get(0);
			}
			// Cleared whether or not a match was found, so the pending method is applied only
			// once.
			pendingMethod = null;
		}
		super.filterCallStack(nodeData, selectionChanged, nodeIds);
	}

	private void refreshTree(LimitedRequest request, List<ObjectLocation> filterItems, boolean selectionChanged) {
		// The CALL_TREE policy is attached only when the selection changed.
		ViewType policy = selectionChanged? ViewType.CALL_TREE: null;
		FrontendContext owner = (FrontendContext)getOwner();
		owner.getCommandExecutor().execute(CommandType.INVOCATION_TREE_UPDATE, request, policy, SubtreeData.class, (subtree) -> {
			SwingUtils.runLater(() -> {
				// When flagB is set, the reply's start time picks the thread selection: 0 means
				// all threads, and any other value is looked up as a thread id.
				if (subtree.isFlagB()) {
					long startTime = subtree.getStartTime();
					Runnable task = () -> {
						if (startTime == 0) {
							selectThreads(new ThreadSelection(ThreadGroup.ALL_THREADS));
						}
						else {
							showThread(startTime);
						}
						getSelectedClassName().refreshViews();
					};
					// If a task is pending, the selection change waits for the refresh runner;
					// otherwise it runs at once.
					if (getPendingTask().peek() != null) {
						getRefreshComponentsRunner().runWhenReady(task);
					}
					else {
						task.run();
					}
				}
				else {
					// Without flagB, the CpuView's current thread selection is restored.
					restoreSelection(getSelectedClassName().getSelectedThreadSelection());
				}
				List<ObjectLocation> nodes = subtree.getNodes();
				// Node ids from the reply take priority over the caller's filter items.
				filterCallStack(subtree.getRootNode(), refreshPending, nodes != null? nodes: filterItems);
				refreshPending = false;
				finishRefresh();
				getWarningPanel().updateFrom(subtree);
			});
		});
	}

	private void showThread(long threadId) {
		// An unknown id is only logged to stderr and leaves the selection unchanged.
		ThreadRecord threadInfo = ((FrontendContext)getOwner()).getSessionManager().findThreadRecord(threadId);
		if (threadInfo != null) {
			selectThreads(new ThreadSelection(threadInfo));
		}
		else {
			System.err.println("Thread with ID " + threadId + " not found");
		}
	}

	@Override
	public ResetRootAction getResetRootAction() {
		return getSelectedClassName().getResetAction();
	}

	@Override
	public boolean isTracking() {
		return true;
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		reloadView();
	}

	@Override
	public TreeCellRenderer createRenderer() {
		return new CallSiteTreeRenderer(this);
	}

	@Override
	protected Node2 createHeader() {
		// The view itself serves as the header node for created items.
		return this;
	}

	public CallSiteItem createCallTreeNode(DefaultMutableTreeNode node, List<ObjectLocation> expPath, ItemRoot root) {
		ThreadSelectionManager selMgr = getDataManager();
		ViewFilter viewFilter = ((FrontendContext)getOwner()).getEventBus().getViewFilter();
		ViewFilterPanel filterPanel = getFilterPanel();
		// Combines the current aggregation, selected thread group, status and item, view settings,
		// event-bus view filter, and filter-panel text and selection into a CallSiteItem.
		return new CallSiteItem(
				node, root, expPath,
				getAggregation(), selMgr.getSelectedThread().getThreadGroup(), selMgr.getSelectedStatus(), selMgr.getSelectedItem2(), createHeader(),
				getViewComponent().getSettings(), this, viewFilter, filterPanel.getFilterText(), filterPanel.getSelectedFilter(), null, null, 0l, getRecorder()
		);
	}

	@Override
	public boolean acceptsNode(SnapshotReader.RecordedState state) {
		// Accepts only recorded states that have no CPU data.
		return !state.hasCpuData();
	}

	@Override
	protected Probe2 getNodeData(PayloadTreeNode node) {
		// The probe comes from the parent node's index, so the parent must be a ProbeTreeNode; a
		// null node gives null.
		if (node != null) {
			ProbeTreeNode probeNode = (ProbeTreeNode)node.getParent();
			return Probe2.parseProbe(probeNode.getNodeIndex());
		}
		return null;
	}

	@Override
	public TreeItem buildView(DefaultMutableTreeNode node, List expPath, ItemRoot root) {
		// Items built by the base class go through createCallTreeNode and are therefore
		// CallSiteItem instances.
		return createCallTreeNode(node, expPath, root);
	}
}
