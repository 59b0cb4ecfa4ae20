/*
 * Shows the CPU call tree by sending invocation tree update commands to the frame's session and
 * applying each asynchronous result on the event dispatch thread. Navigation calls such as
 * showCallSite, showMethodCallSite and selectCallSite all lead into requestTreeUpdate and set
 * selectAfterUpdate, so the next result selects its target path; the result handler clears that
 * flag once it has been used. A method call site stored through setPendingCallSite is requested
 * when the view is activated, then resolved in restoreSelection by searching the returned tree for
 * nodes of that method. Call sites in a remote VM are found by querying each open session for that
 * VM and handing the work to that frame's own call tree view.
 */
package com.zendeno.frontend.view.calltree;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.MessagePanel;
import com.welneria.framework.gui.docking.DockableView;
import com.welneria.framework.gui.docking.ViewRegistry;
import com.zendeno.model.Probe;
import com.zendeno.display.units.TimeScale;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.command.result.CallTreeThreadsResult;
import com.zendeno.core.command.result.InvocationTreeResult;
import com.zendeno.core.command.result.NodeData;
import com.zendeno.core.command.result.NodeExpansionResult;
import com.zendeno.core.command.request.ExpandNodeRequest;
import com.zendeno.core.command.request.FindThreadsRequest;
import com.zendeno.core.command.request.InvocationTreeRequest;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.command.request.ViewRequest;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.data.CallNode;
import com.zendeno.core.data.CallSite;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.heap.ViewFilter;
import com.zendeno.core.session.AnalysisState;
import com.zendeno.core.session.SessionState;
import com.zendeno.core.util.VisitorAdapter;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.d.display.CallSiteNode;
import com.zendeno.frontend.stacktrace.SessionManager;
import com.zendeno.frontend.stacktrace.Sorting;
import com.zendeno.frontend.stacktrace.ViewContext;
import com.zendeno.frontend.data.view.nodes.GroupNode;
import com.zendeno.frontend.data.view.settings.CpuSessionManager;
import com.zendeno.frontend.data.view.threads.ThreadScope;
import com.zendeno.frontend.d.b.thread.ThreadSelection;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.sections.TopLevelViewType;
import com.zendeno.frontend.views.common.analysis.AnalysisView;
import com.zendeno.frontend.analysis.actions.ActionNode;
import com.zendeno.frontend.views.common.analysis.model.AnalysisSettings;
import com.zendeno.frontend.analysis.actions.CallTreeSnapshotAction;
import com.zendeno.frontend.analysis.actions.HotspotBase;
import com.zendeno.frontend.analysis.actions.ResultViewAction;
import com.zendeno.frontend.analysis.actions.ViewActionOptions;
import com.zendeno.frontend.views.common.calltree.AbstractCallTreeView;
import com.zendeno.frontend.views.common.calltree.CallTreeNode;
import com.zendeno.frontend.views.common.quickinfo.QuickInfo;
import com.zendeno.frontend.views.common.recording.AbstractTraceToggleAction;
import com.zendeno.frontend.views.common.tree.CallSiteChooser;
import com.zendeno.frontend.calltree.node.CallTreeModel;
import com.zendeno.frontend.views.common.tree.DataSource;
import com.zendeno.frontend.calltree.node.NodeHelper;
import com.zendeno.frontend.views.common.tree.ViewTreeNode;
import com.zendeno.frontend.tree.actions.ResetCallTreeRootAction;
import com.zendeno.frontend.threadtree.WarningPanel;
import com.zendeno.frontend.cpu.view.CpuMessages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.function.Consumer;

import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class CallTreeView extends AbstractCallTreeView {
   // set when the next tree update should select the requested path
   private boolean selectAfterUpdate = false;
   /**
    * Created on first use by showCallSiteChooser and reused for later choices.
    */
   private CallSiteChooser callSiteChooser;
   /**
    * Set from outside through setPendingCallSite, requested by viewActivated, and cleared in
    * restoreSelection after one tree result whether or not a matching node was found.
    */
   private MethodDescriptor2 pendingCallSite;
   /**
    * Keeps the thread-resolution warning in selectCallSite to a single showing for the life of
    * this view.
    */
   private boolean threadWarningShown;

   public CallTreeView(CpuView cpuView, boolean enabled) {
      super(cpuView);
      // The view type passed here marks this as the call tree view for the shared setup in the
      // superclass.
      this.setUp(TopLevelViewType.CALL_TREE, enabled);
   }

   public CpuView getCpuView() {
      // The parent given to the constructor is a CpuView, so this cast holds, and most settings
      // below are read through it.
      return (CpuView)super.getParentView();
   }

   @Override
   protected boolean hasThreadSelection() {
      return true;
   }

   @Override
   protected ThreadSelection getCurrentThreadSelection() {
      return this.getCpuView().getThreadSelection();
   }

   @Override
   protected void updateParentView(boolean selectPath, boolean force) {
      this.getCpuView().refreshViews(selectPath, force);
   }

   @Override
   public AbstractTraceToggleAction getRecordingAction() {
      return this.getCpuView().getRecordingPanel();
   }

   @Override
   public boolean isCallTreeView() {
      return true;
   }

   @Override
   protected SessionManager createSessionManager() {
      return new CpuSessionManager((FrontendFrame)this.getFrame());
   }

   @Override
   public DataSource getTreeDataSource() {
      return this.getCpuView().getDataSource();
   }

   @Override
   protected ViewFilter getCurrentViewFilter() {
      return this.getSessionManager().getViewFilter();
   }

   @Override
   public void navigateToCallSite(CallSiteNode callSiteNode, TreePath path) {
      long remoteVmId = callSiteNode.getRemoteVmId();
      int callSiteId = callSiteNode.getCallSiteId();
      // A remote VM id of zero is handled in this window: the superclass navigates first, then the
      // tree is rebuilt around the call site id.
      if (remoteVmId == 0L) {
         super.navigateToCallSite(callSiteNode, path);
         this.showCallSite(callSiteId);
      } else {
         // Otherwise every open session for that VM id is a candidate, and the code shows a
         // message if there is none.
         List sessions = FrontendApplication.getInstance().findSessionsById(remoteVmId);
         if (!sessions.isEmpty()) {
            // Keeps only the frames whose own tree can produce a selection path for this call site
            // id.
            List matchingFrames = this.filterByCallSite(sessions, callSiteId);
            if (!matchingFrames.isEmpty()) {
               FrontendFrame frame = this.chooseFrame(matchingFrames);
               // If chooseFrame returns null, nothing is shown and no message appears.
               if (frame != null) {
                  ViewRegistry registry = frame.getViewManager().getViewRegistry();
                  CallTreeView view = registry.getView(CallTreeView.class);
                  registry.activateView((DockableView)view);
                  view.showCallSite(callSiteId);
                  frame.toFront();
               }
            } else {
               Resources.showMessage(this, CpuMessages.getString("call.site.not.found.alert"), CpuMessages.getText("call.site.not.found.message", "The call site could not be found in the window that shows the remote VM.\n\nMaybe recording was not active in the remote VM when the execution site was recorded."), 2);
            }
         } else {
            Resources.showMessage(this, CpuMessages.getString("remote.vm.not.open.alert"), CpuMessages.getText("remote.vm.not.open.message", "No live profiling session or snapshot is open for the remote VM.\n\nIf you open the snapshot or connect to the profiled VM, ZendeNo will be able to\njump to the call site in that window"), 2);
         }
      }

   }

   @Override
   public ViewTreeNode createNode(CallNode node, CallTreeModel model) {
      return new CallTreeNode(node, model);
   }

   /**
    * Sends one blocking INVOCATION_TREE_UPDATE per frame, using METHOD aggregation and this view's
    * selected nodes. A frame is kept only if its result is non-null and has a selection path, so
    * with three frames and one match the list holds one frame.
    */
   private List<FrontendFrame> filterByCallSite(List<FrontendFrame> frames, int callSiteId) {
      ArrayList result = new ArrayList();
      Iterator iterator = frames.iterator();

      while(iterator.hasNext()) {
         FrontendFrame frame = (FrontendFrame)iterator.next();
         InvocationTreeResult treeResult = frame.getSession().executeSync(CommandType.INVOCATION_TREE_UPDATE, new InvocationTreeRequest(AggregationLevel.METHOD, this.getSelectedNodes(), callSiteId), InvocationTreeResult.class);
         if (treeResult != null && treeResult.getSelectionPath() != null) {
            result.add(frame);
         }
      }

      return result;
   }

   public void showCallSite(int callSiteId) {
      // Builds the request from the current name format, the selected nodes, the call site id and
      // the CpuView's view options, then passes it through refreshTree.
      this.refreshTree((InvocationTreeRequest)(new InvocationTreeRequest(this.getNameFormat(), this.getSelectedNodes(), callSiteId)).withOptions(this.getCpuView().getViewOptions()));
   }

   public void setPendingCallSite(MethodDescriptor2 callInfo) {
      this.pendingCallSite = callInfo;
   }

   private void showMethodCallSite(MethodDescriptor2 callInfo) {
      // The aggregation level is switched to METHOD before the request is built, because the
      // request reads getNameFormat().
      this.setNameFormat(AggregationLevel.METHOD);
      this.refreshTree((InvocationTreeRequest)(new InvocationTreeRequest(this.getNameFormat(), this.getSelectedNodes(), callInfo)).withOptions(this.getCpuView().getViewOptions().withCallSite(callInfo)));
   }

   private void refreshTree(InvocationTreeRequest request) {
      // Resets the thread state scope to ALL and stops auto-update on the session controller
      // before requesting the tree.
      this.getThreadStateSelector().select(CallTreeScope.ALL);
      ((FrontendFrame)this.getFrame()).getSessionController().stopAutoUpdate();
      this.requestTreeUpdate(request, null, false);
      // The flag is set after the request is sent. The result is applied through
      // EdtRunner.runOnEdt, so when this code runs on the event dispatch thread, the flag is
      // already set when the result is handled.
      this.selectAfterUpdate = true;
   }

   @Override
   protected void showCallSites(List<CallSite> callSites, TreePath path, FrontendFrame frame) {
      // True when the current thread selection holds no single thread.
      boolean allThreads = this.getCurrentThreadSelection().getThread() == null;
      // A null frame means the call sites are shown here. Otherwise the target frame is pinged
      // first, and its own call tree view is activated, brought to front, and shows the chooser
      // inside the callback.
      if (frame == null) {
         super.showCallSites(callSites, path, null);
         this.showCallSiteChooser(callSites, allThreads);
      } else {
         SessionController controller = frame.getSessionController();
         controller.stopAutoUpdate();
         controller.pingSession(() -> {
            ViewRegistry registry = frame.getViewManager().getViewRegistry();
            CallTreeView view = registry.getView(CallTreeView.class);
            registry.activateView((DockableView)view);
            frame.toFront();
            view.showCallSiteChooser(callSites, allThreads);
         });
      }

   }

   public void showCallSiteChooser(List<CallSite> callSites, boolean allThreads) {
      if (this.callSiteChooser == null) {
         this.callSiteChooser = new CallSiteChooser(this);
      }

      // One call site is selected directly; for any other count the chooser is shown and its
      // choice is read after setVisible returns, unless it was canceled.
      if (callSites.size() == 1) {
         this.selectCallSite(callSites.getFirst(), allThreads);
      } else {
         this.callSiteChooser.setCallSites(callSites);
         this.callSiteChooser.setVisible(true);
         if (!this.callSiteChooser.isCanceled()) {
            this.selectCallSite(this.callSiteChooser.getSelectedCallSite(), allThreads);
         }
      }

   }

   private void selectCallSite(CallSite callSite, boolean allThreads) {
      // The warning appears only when the session is not thread-resolved, a single thread was
      // selected, and the warning has not been shown yet.
      if (!((FrontendFrame)this.getFrame()).getSession().isThreadResolved() && !allThreads && !this.threadWarningShown) {
         MessagePanel panel = this.getWarningPanel();
         panel.setMessage(CpuMessages.getString("call.sites.not.thread.resolved.label"));
         panel.setVisible(true);
         this.threadWarningShown = true;
      }

      CallNode node = callSite.getNode();
      ArrayList path = new ArrayList();

      // Follows the first child at each level down to a leaf and records method and line for each
      // step; the call site node itself is left out. For call site node A with first child B,
      // whose first child is C, the path is [B, C].
      while(node.getChildCount() > 0) {
         node = node.getChild(0);
         path.add(new ObjectLocation(node.getMethodId(), node.getLineNumber()));
      }

      // Scope, thread selection and columns are reset as one batch before the tree is requested
      // for the call site node.
      this.getCellModel().runBatch(() -> {
         this.getThreadStateSelector().select(CallTreeScope.ALL);
         this.selectThread(new ThreadSelection(ThreadScope.ALL_THREADS));
         this.getCpuView().resetColumns();
      });
      this.showNode(false, callSite.getNode(), null, path, false);
      this.getTree().requestFocus();
      this.selectAfterUpdate = true;
   }

   @Override
   public void viewActivated() {
      super.viewActivated();
      // Reloads only when the session is connected and the recording state is "enabled"; a pending
      // method call site takes priority over a plain reload.
      if (((FrontendFrame)this.getFrame()).getSessionController().isConnected() && this.getRecordingState().equals("enabled")) {
         this.clearTree();
         if (this.pendingCallSite != null) {
            this.showMethodCallSite(this.pendingCallSite);
         } else {
            this.reload(false, false);
         }

      }
   }

   @Override
   public boolean isAffectedBy(String category) {
      // Reacts only to the "threads" and "cpu" categories, and only while the view is showing and
      // session updates are not disabled.
      return (category.equals("threads") || category.equals("cpu")) && this.isShowing() && !((FrontendFrame)this.getFrame()).getSessionConf().areUpdatesDisabled();
   }

   @Override
   public synchronized void reload(boolean selectPath, boolean force) {
      super.reload(selectPath, force);
      // Stores selectPath after the superclass reload, so the next tree result decides on
      // selection using this value.
      this.selectAfterUpdate = selectPath;
   }

   @Override
   protected void showNode(boolean force, CallNode node, List<CallNode> nodes, List<ObjectLocation> path, boolean switchView) {
      // Every tree display goes through the same request path, with the location path used as a
      // fallback selection.
      this.requestTreeUpdate(this.buildTreeRequest(force, node, nodes), path, switchView);
   }

   /**
    * Combines the data source scope, the CpuView filter settings found through the view manager,
    * the selected thread (null for all threads), the root node and node list, the tree options and
    * the update mode from force, then applies the view's options.
    */
   private InvocationTreeRequest buildTreeRequest(boolean force, CallNode node, List<CallNode> nodes) {
      CpuView cpuView = this.getCpuView();
      DataSource dataSource = cpuView.getDataSource();
      ThreadSelection threadSelection = cpuView.getThreadSelection();
      return (InvocationTreeRequest)this.applyOptions((ViewRequest)(new InvocationTreeRequest(dataSource.getScope(), ((FrontendFrame)this.getFrame()).getViewManager().findView(CpuView.class).getFilterSettings(), threadSelection.getThread(), node, nodes, this.getTreeOptions(), this.getUpdateMode(force))));
   }

   /**
    * Node expansion runs asynchronously, and the consumer receives the NodeExpansionResult.
    */
   @Override
   protected void requestSamples(ExpandNodeRequest request, Consumer<NodeExpansionResult> consumer) {
      ((FrontendFrame)this.getFrame()).getSession().execute(CommandType.EXPAND_INVOCATION_NODE, request, NodeExpansionResult.class, consumer);
   }

   @Override
   public CommandType getQuickInfoCommand() {
      return CommandType.QUICK_INFO_INVOCATION_NODE;
   }

   @Override
   protected QuickInfo createQuickInfo(ViewTreeNode node) {
      // The settings' time scale is cast to TimeScale for the quick info.
      return new CallTreeQuickInfo(node, this, (TimeScale)this.getSettings().getTimeScale());
   }

   @Override
   protected void addResultViewActions(List<ResultViewAction> actions) {
      super.addResultViewActions(actions);
      actions.add(new CallTreeSnapshotAction());
   }

   @Override
   protected WarningPanel createWarningPanel() {
      return new CallTreeWarningPanel((FrontendFrame)this.getFrame());
   }

   @Override
   public void findThreadsForCallStack(List<ObjectLocation> path) {
      // The thread search gets both the call stack path and a tree request for the root and root
      // path now shown, so it works on the same tree; the result is shown on the event dispatch
      // thread.
      FindThreadsRequest request = new FindThreadsRequest(path, this.buildTreeRequest(false, this.getDisplayedRoot(), this.getRootPath()));
      ((FrontendFrame)this.getFrame()).getSession().execute(CommandType.FIND_CALL_TREE_THREAD, request, CallTreeThreadsResult.class, (result) -> {
         EdtRunner.runOnEdt(() -> {
            this.showThreads(result, CpuMessages.getString("threads.contributing.to.call.stack.label"), null);
         });
      });
   }

   @Override
   public synchronized void restoreSelection(CallNode root, boolean selectPath, List<ObjectLocation> path) {
      // While a method call site is pending, the given path is replaced by the path to the first
      // node of the target method found in the new tree.
      if (this.pendingCallSite != null) {
         Long methodId = this.pendingCallSite.getTargetMethodId();
         List paths = new ArrayList();
         Stack stack = new Stack();
         // collects the paths from below the root to every node of the pending method
         root.visit(new VisitorAdapter() {
            // The stack holds the chain from the root to the current node, because each node is
            // pushed here and popped in leaveNode.
            public boolean visitNode(CallNode node) {
               stack.push(node);
               if (methodId.equals(node.getMethodId())) {
                  ArrayList nodePath = new ArrayList();
                  Iterator iterator = stack.iterator();

                  while(iterator.hasNext()) {
                     CallNode pathNode = (CallNode)iterator.next();
                     nodePath.add(new ObjectLocation(pathNode.getMethodId(), pathNode.getLineNumber()));
                  }

                  // Drops the root so the path starts below it; for root R, then A, then target M,
                  // the path is [A, M].
                  nodePath.removeFirst();
                  paths.add(nodePath);
               }

               // Returning true continues the walk into children, so every occurrence of the
               // method is collected.
               return true;
            }

            public void leaveNode(CallNode node) {
               stack.pop();
            }

            @Override
            public void postVisit(Object node) {
               this.leaveNode((CallNode)node);
            }

            @Override
            public boolean preVisit(Object node) {
               return this.visitNode((CallNode)node);
            }
         });
         // If no node matches, the path passed in is kept.
         if (!paths.isEmpty()) {
            path = (List)paths.getFirst();
         }

         this.pendingCallSite = null;
      }

      super.restoreSelection(root, selectPath, path);
   }

   private void requestTreeUpdate(InvocationTreeRequest request, List<ObjectLocation> path, boolean switchView) {
      // A view type is passed only when the request should also switch to the call tree view.
      TopLevelViewType viewType = switchView ? TopLevelViewType.CALL_TREE : null;
      ((FrontendFrame)this.getFrame()).getSession().execute(CommandType.INVOCATION_TREE_UPDATE, request, viewType, InvocationTreeResult.class, (result) -> {
         EdtRunner.runOnEdt(() -> {
            // When the result reports a changed thread, the view follows it, and a thread id of
            // zero selects all threads.
            if (result.isThreadChanged()) {
               long threadId = result.getThreadId();
               Runnable selectThread = () -> {
                  if (threadId == 0L) {
                     this.selectThread(new ThreadSelection(ThreadScope.ALL_THREADS));
                  } else {
                     this.showThread(threadId);
                  }

                  this.getCpuView().resetColumns();
               };
               // The thread switch is batched in the cell model only when a selection exists;
               // otherwise it runs directly.
               if (this.getSelectionHolder().getSelection() != null) {
                  this.getCellModel().runBatch(selectThread);
               } else {
                  selectThread.run();
               }
            } else {
               // With no thread change, the CpuView's current thread selection is applied again.
               this.restoreThreadSelection(this.getCpuView().getThreadSelection());
            }

            // A selection path from the result takes precedence over the path given with the
            // request.
            List selectionPath = result.getSelectionPath();
            this.restoreSelection(result.getRoot(), this.selectAfterUpdate, selectionPath != null ? selectionPath : path);
            // Cleared after one use, so later automatic updates do not select a path unless asked
            // to.
            this.selectAfterUpdate = false;
            this.updateStatus();
            this.getWarningPanel().showWarnings(result);
         });
      });
   }

   private void showThread(long threadId) {
      // An unknown thread id leaves the thread selection unchanged and only writes a line to
      // standard error.
      ThreadRecord thread = ((FrontendFrame)this.getFrame()).getViewManager().findThread(threadId);
      if (thread != null) {
         this.selectThread(new ThreadSelection(thread));
      } else {
         System.err.println("Thread with ID " + threadId + " not found");
      }

   }

   @Override
   public ResetCallTreeRootAction getResetCallTreeRootAction() {
      return this.getCpuView().getResetRootAction();
   }

   @Override
   public boolean supportsCallStackSearch() {
      return true;
   }

   @Override
   protected void initComponents() {
      super.initComponents();
      // Actions are updated only after the superclass has built the components.
      this.updateActions();
   }

   /**
    * Besides the superclass listeners, the view registers itself with the frame's session
    * controller.
    */
   @Override
   protected void registerListeners() {
      super.registerListeners();
      ((FrontendFrame)this.getFrame()).getSessionController().registerView(this);
   }

   @Override
   public TreeCellRenderer createRenderer() {
      return new CallTreeCellRenderer(this);
   }

   @Override
   protected DockableView getDockable() {
      return this;
   }

   public AnalysisSettings createInvocationNode(ActionNode node, List<ObjectLocation> path, ViewActionOptions options) {
      DataSource dataSource = this.getTreeDataSource();
      ViewFilter viewFilter = ((FrontendFrame)this.getFrame()).getSessionController().getViewFilter();
      SessionManager sessionManager = this.getSessionManager();
      // The view filter here comes from the session controller, unlike getCurrentViewFilter, which
      // reads it from the session manager. The aggregation level and thread status come from the
      // session manager, and the name format, method filter and both metrics come from this view
      // and its data source.
      return new AnalysisSettings(node, options, path, null, this.getNameFormat(), dataSource.getSelection().getMethodFilter(), dataSource.getPrimaryMetric(), dataSource.getSecondaryMetric(), this.getDockable(), this.getCpuView().getViewOptions(), this, viewFilter, sessionManager.getAggregationLevel(), sessionManager.getThreadStatus(), null, null, 0L, this.getRecordingAction(), 0);
   }

   @Override
   public boolean acceptsItem(NodeData.Item item) {
      // Hidden items are excluded from this view.
      return !item.isHidden();
   }

   @Override
   protected Probe getProbe(NodeHelper node) {
      // The node's parent is expected to be a GroupNode, whose probe key chooses the probe; a null
      // node gives no probe.
      if (node != null) {
         GroupNode parent = (GroupNode)node.getParent();
         return Probe.of(parent.getProbeKey());
      } else {
         return null;
      }
   }

   @Override
   protected boolean isRecordingActive() {
      return this.getCpuView().getRecordingPanel().isActive();
   }

   /**
    * Saves one AnalysisState for each analysis view docked in the same container as this view,
    * then writes the whole list to the session state.
    */
   public void exportNodes(SessionState state) {
      ArrayList analyses = new ArrayList();
      Iterator iterator = this.getDockingContext().getDockingManager().getContainer((DockableView)this).getViews().iterator();

      // The inner loop skips views that are not AnalysisView; once the iterator is empty, the list
      // is stored and the method returns.
      while(true) {
         DockableView view;
         do {
            if (!iterator.hasNext()) {
               state.setAnalyses(analyses);
               return;
            }

            view = (DockableView)iterator.next();
         } while(!(view instanceof AnalysisView));

         AnalysisView analysisView = (AnalysisView)view;
         AnalysisSettings settings = analysisView.getAnalysisSettings();
         Sorting sorting = settings.getSorting();
         Set<ThreadRecord> threads = settings.getThreads();
         // When the settings hold no thread set, the id list stays null instead of becoming empty.
         List threadIds = threads == null ? null : threads.stream().map(ThreadRecord::getThreadId).toList();
         analyses.add(new AnalysisState(analysisView.getName(), analysisView.getAnalysisType(), settings.getSelection(), settings.getSecondarySelection(), settings.getCallTreeFilter(), settings.getThreadStatus(), sorting.getColumn(), sorting.getDirection(), sorting.getSecondaryColumn(), settings.getAggregationLevel(), threadIds, settings.getOptions(), settings.getMetric().getKey(), settings.isAutoUpdate()));
      }
   }

   @Override
   public BaseView getParentView() {
      return this.getCpuView();
   }

   @Override
   public HotspotBase createAnalysis(ActionNode node, List path, ViewActionOptions options) {
      // Analysis creation always uses the settings built by createInvocationNode.
      return this.createInvocationNode(node, path, options);
   }

   @Override
   public ViewContext getViewContext() {
      return this.getCpuView();
   }
}
