/*
 * Shows the payload call tree for one probe inside a ProbeView, whose view model, view settings
 * and filter set it borrows. Data arrives by request. applyNodes builds a ProbeCallTreeRequest
 * with a descriptor chosen by the grouping mode, sends it through the session and keeps the
 * returned id. The matching PayloadResponse comes back through profilingDataAvailable, is moved
 * onto the event thread and is loaded into the tree. showCallTree navigates to a given call path
 * and can queue a pendingAction, which runs once after the next tree update.
 */
package com.zendeno.frontend.probe.calltree;

import com.welneria.framework.gui.DetailPanel;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.label.FloatingLabel;
import com.welneria.framework.gui.view.ViewComponent;
import com.zendeno.agent.probe.ProbeMetaData2;
import com.zendeno.agent.probe.descriptor.PayloadDescriptor;
import com.zendeno.agent.probe.descriptor.ProbeDescriptor2;
import com.zendeno.backend.ProbeType;
import com.zendeno.backend.config.time.TimeScale;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.request.AggregationLevel;
import com.zendeno.core.comm.request.MergeConfig;
import com.zendeno.core.comm.request.ProbeCallTreeRequest;
import com.zendeno.core.comm.request.Request;
import com.zendeno.core.comm.request.ThreadStatusInfo;
import com.zendeno.core.comm.response.PayloadResponse;
import com.zendeno.core.comm.response.RecordingStatus;
import com.zendeno.core.comm.response.Response;
import com.zendeno.core.data.ProgressMonitor;
import com.zendeno.core.events.CallTree;
import com.zendeno.core.events.CallTreeKey;
import com.zendeno.core.events.ModeResolver;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.display.base.CalculationParameter;
import com.zendeno.frontend.display.base.DisplayMode;
import com.zendeno.frontend.display.base.ExportView;
import com.zendeno.frontend.display.base.FilterView;
import com.zendeno.frontend.display.base.KeyedValue;
import com.zendeno.frontend.display.base.ParameterEntry;
import com.zendeno.frontend.display.base.ViewModel;
import com.zendeno.frontend.display.base.legend.ValueKind;
import com.zendeno.frontend.display.base.selection.SelectionFilter;
import com.zendeno.frontend.settings.SessionSettingsDialog;
import com.zendeno.frontend.views.UpdateListener;
import com.zendeno.frontend.views.calltree.ContentElement;
import com.zendeno.frontend.views.calltree.analysis.AnalysisView;
import com.zendeno.frontend.actions3.ActionSettings;
import com.zendeno.frontend.views.calltree.analysis.actions.Analysis;
import com.zendeno.frontend.actions3.AnalysisAction;
import com.zendeno.frontend.views.calltree.analysis.actions.CallTreeView;
import com.zendeno.frontend.actions3.NodeModel;
import com.zendeno.frontend.calltree.CallTreeViewBase;
import com.zendeno.frontend.views.calltree.details.NodeDetailsView;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.views.calltree.nodes.CallTreeRoot;
import com.zendeno.frontend.calltree2.PayloadNode;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.calltree2.ViewSettings;
import com.zendeno.frontend.tree.action.ResetRootAction;
import com.zendeno.frontend.views.toolbar.freeze.CommonNameAction;
import com.zendeno.frontend.views.probe.CustomFilterSet;
import com.zendeno.frontend.views.probe.ProbeContentView;
import com.zendeno.frontend.views.probe.ProbeView;
import com.zendeno.frontend.views.probe.base.ProbeSubPanel;
import com.zendeno.frontend.views.probe.filter.FilterPanel;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public class ProbeCallTreeView extends CallTreeViewBase implements FilterView, ProbeContentView {
   public static final String PROBE_CALL_TREE_NAME = "ProbeCallTree";
   private ProbeView owner;

   // -1 while no payload request is pending
   private int pendingRequestId = -1;
   /**
    * Queued work run once through invokeLater after the next tree update. showCallTree sets it to
    * reopen an analysis view, and applyCallTreeSettings sets it to show a thread-state warning.
    * onTreeUpdated and showPathNotFound clear it.
    */
   private Runnable pendingAction;
   /**
    * Taken from the last accepted payload response; getPathNotFoundMessage uses it to add a hint.
    */
   private boolean payloadConsolidated;

   public ProbeCallTreeView(ProbeView owner) {
      // owner must be non-null, since its context is read before anything else.
      super(owner.getContext());

      this.owner = owner;
      setTitle(FrontendMessages.getMessage("probe.call.tree.view.title"));

      // Registers this view for payload responses and for update callbacks, so
      // profilingDataAvailable and onUpdate are called by the session.
      ProfilingSession session = ((MainWindow) getWindow()).getSession();
      session.addResponseListener(PayloadResponse.class, this);
      session.addUpdateListener((UpdateListener) this);
   }

   @Override
   public boolean hasLeftPanel() {
      return false;
   }

   @Override
   protected ViewModel getTreeModel() {
      return owner.getViewModel();
   }

   @Override
   public void refreshView() {
      // Clears both the calculation parameter and the tree model first, so a non-live or
      // non-recording session is left showing an empty tree.
      getCallTreeSession().clear();
      getCallTreeModel().clear();

      // New data is requested only when the session is live and the recording status equals
      // "enabled".
      if (((MainWindow) getWindow()).getSession().isLive() && getRecordingStatus().equals("enabled"))
         updateView(false, false);
   }

   @Override
   public void onUpdate() {
      // The filter panel, when present, handles the update itself; otherwise the whole view is
      // refreshed.
      FilterPanel filterPanel = (FilterPanel) owner.getPanel(ProbeSubPanel.class);
      if (filterPanel != null)
         filterPanel.onUpdate();
      else
         refreshView();
   }

   @Override
   protected ViewSettings getThreadManager() {
      return owner.getViewModel().getViewSettings();
   }

   @Override
   public void updateSelection(boolean valueIsAdjusting) {
      // Clears the thread tree selection only while the selection is still adjusting and a root
      // exists.
      if (valueIsAdjusting && getCallTreeModel().getRoot() != null)
         selectThreadTree((CallTree) null);
   }

   @Override
   public void handleAdded(ProgressMonitor monitor) {
   }

   @Override
   public void handleRemoved(ProgressMonitor monitor) {
   }

   @Override
   public ExportView getCallTreeProvider() {
      return this;
   }

   @Override
   public boolean acceptSettings(Properties p) {
      return true;
   }

   @Override
   public void onClose2() {
      super.onClose2();
      ((MainWindow) getWindow()).getSession().cancelRequests();
   }

   @Override
   public void onStateChanged(RecordingStatus.State state, boolean recording) {
   }

   @Override
   public CallTreeNode createRootNode(CallTree callTree, ThreadTreeModel threadTreeRoot) {
      return new ProbeRootNode(callTree, threadTreeRoot);
   }

   @Override
   protected void applyNodes(boolean refresh, CallTree threadTree, List<CallTree> badList) {
      // Calls made while a payload request is outstanding are dropped, not queued, so each view
      // has at most one request in flight.
      if (isDisposed() || isFrozen()) return;
      if (pendingRequestId != -1) return;

      // When the application disallows concurrent requests, the session's earlier requests are
      // cancelled before the new one is sent.
      if (!FrontendApplication.getInstance().allowsConcurrentRequests())
         ((MainWindow) getWindow()).getSession().cancelRequests();

      String probeDescription = getProbeDescription();
      // Without a probe key from the filter set, no request is built.
      if (probeDescription == null) return;

      // The request combines the thread selection, sort selection, thread status, probe key,
      // filter settings and the requested thread tree. The time argument is 10000 on refresh and 0
      // otherwise, and the descriptor comes from the current grouping mode.
      ProbeCallTreeRequest request = new ProbeCallTreeRequest(getThreadManager().getThreadSelection(), getDefaultSort().getSelection(),
            getThreadStatusSelector().getSelectedStatus(), probeDescription, getFilterSettings(), threadTree, refresh ? 10000 : 0).withDescriptor(createProbeRequest());
      // getSampleIndex sends the request and returns the session's id for it, which
      // handlePayloadData later matches against.
      pendingRequestId = ((MainWindow) getWindow()).getSession().registerRequest(getSampleIndex(request));
   }

   /**
    * Picks the descriptor from the grouping key's mode: PAYLOAD yields a payload descriptor, and
    * CLASSES yields a ModeResolver over the session entries and key. Any other mode throws
    * IllegalStateException carrying the parameter name.
    */
   private ProbeDescriptor2 createProbeRequest() {
      CalculationParameter callTreeSession = getCallTreeSession();
      KeyedValue callTreeKey = callTreeSession.getGroupingKey();

      DisplayMode mode = callTreeKey.getMode();
      switch (mode) {
         case PAYLOAD: {
            return createPayloadRequest();
         }
         case CLASSES: {
            return new ModeResolver(callTreeSession.getEntries(), callTreeKey);
         }
      }
      throw new IllegalStateException(callTreeSession.getName());
   }

   private PayloadDescriptor createPayloadRequest() {
      return ValueKind.createDescriptor(getCallTreeSession());
   }

   @Override
   protected int getSampleIndex(Request request) {
      return ((MainWindow) getWindow()).getSession().sendRequest(request);
   }

   @Override
   protected SelectionFilter getDefaultSort() {
      return getThreadManager().getSelectionFilter();
   }

   @Override
   public void onStructureChanged() {
      owner.fireStructureChanged();
   }

   @Override
   protected void reload(boolean refresh, boolean updateTimeRange) {
      // updateTimeRange is ignored, and the view is updated with the given refresh flag.
      updateView(refresh, false);
   }

   @Override
   protected CommonNameAction getRecordControl() {
      return null;
   }

   @Override
   public boolean isInvocationBased() {
      return false;
   }

   @Override
   public boolean isCurrentView(String viewId) {
      return viewId.equals("probeCallTree") && isShowing();
   }

   @Override
   public ResetRootAction getButtonFactory() {
      return owner.getButtonFactory();
   }

   @Override
   public boolean isLiveSession() {
      return true;
   }

   @Override
   public CommandType getInfoType() {
      return CommandType.QUICK_INFO_PAYLOAD_CALLTREE_NODE;
   }

   @Override
   protected NodeDetailsView getNodeDetailsView(CallTreeNode node) {
      return new ProbeNodeDetailsView(node, this, (TimeScale) getSettings().getTimeScale(), isTimed());
   }

   @Override
   public void onDeactivate() {
      // State is saved before the base class deactivates, and resources are released only
      // afterwards.
      saveState();
      super.onDeactivate();
      releaseResources();
   }

   @Override
   public void disableActions() {
      super.disableActions();
      // Resetting the id unblocks the next applyNodes; a late reply carrying the old id then fails
      // the id check and is discarded.
      pendingRequestId = -1;
   }

   @Override
   protected void initModels() {
      // After the base models exist, they are tied to this probe's id, the shared view settings
      // get this view as a listener, and the thread status selector is enabled only when
      // hasThreadStatus holds.
      super.initModels();
      getCallTreeSession().setProbeId(getProbeId());
      getThreadManager().register(this);
      getThreadStatusSelector().setStatusEnabled(hasThreadStatus());
   }

   @Override
   public boolean hasThreadStatus() {
      // Thread status is offered only for timed probes, and only when the view context has not
      // disabled it.
      return isTimed() && !getViewContext().isThreadStatusDisabled();
   }

   @Override
   public ThreadStatusInfo getStatusFilter() {
      // With thread status disabled, the result is always ALL, whatever the selector holds.
      if (getViewContext().isThreadStatusDisabled())
         return getDefaultThreadStatus();
      return super.getStatusFilter();
   }

   @Override
   protected void layoutComponents() {
      super.layoutComponents();
      updateToolbar();
   }

   @Override
   public TreeCellRenderer getCellRenderer2() {
      return new ProbeCallTreeCellRenderer(this);
   }

   @Override
   protected boolean shouldRestoreSelection() {
      return false;
   }

   @Override
   public String getViewName() {
      return PROBE_CALL_TREE_NAME;
   }

   @Override
   protected ViewComponent createHeaderView() {
      return owner.getViewModel();
   }

   @Override
   protected void registerListeners() {
      super.registerListeners();

      // Listens to the calculation parameter so grouping and filter changes reach this view.
      getCallTreeSession().addListener(this);
   }

   protected ContentElement getClassFilter() {
      return new ContentElement((MainWindow) getWindow(), false, false);
   }

   public ContentElement getCallTreeSession() {
      // The cast expects a ContentElement; createChartPanel returns one, built by getClassFilter.
      return (ContentElement) super.getCalculationParameter();
   }

   @Override
   protected DetailPanel getDetailPanel() {
      return owner.getCustomFilterSet().createDetailPanel(owner.getViewModel());
   }

   @Override
   public boolean isShowingRoot() {
      return false;
   }

   private int getProbeId() {
      return getCustomFilterSet().getProbeId();
   }

   private String getProbeDescription() {
      return getCustomFilterSet().getProbeKey();
   }

   @Override
   public CustomFilterSet getCustomFilterSet() {
      return owner.getCustomFilterSet();
   }

   @Override
   public synchronized void profilingDataAvailable(ResponseEvent response) {
      final Response resp = response.getResponse();

      if (((MainWindow) getWindow()).getSessionConf().isReadOnly()) return;

      if (resp instanceof PayloadResponse) {
         // Payload handling touches Swing state, so it is deferred to the event dispatch thread.
         GuiUtils.runLaterOnEdt(() -> handlePayloadData((PayloadResponse) resp));
      } else
         super.profilingDataAvailable(response);
   }

   @Override
   protected void onTreeUpdated() {
      super.onTreeUpdated();
      // The action is cleared after scheduling so it runs only once, for the first tree update
      // after it was set.
      if (pendingAction != null) {
         SwingUtilities.invokeLater(pendingAction);
         pendingAction = null;
      }
   }

   private void handlePayloadData(PayloadResponse payloadData) {
      // Stale replies are dropped: for example, with pendingRequestId 7, a response carrying id 5
      // is ignored and 7 stays pending.
      if (payloadData.getRequestId() != pendingRequestId)
         return;
      // Cleared before processing, so applyNodes may send again even if loading the data fails.
      pendingRequestId = -1;
      payloadConsolidated = payloadData.isConsolidated();

      // When payload recording is off for this probe, a message pointing to the probe settings
      // replaces the data. updateStatus runs in both branches.
      if (!((MainWindow) getWindow()).getSessionSettings().isPayloadRecordingEnabled(getProbeId())) {
         getCallTreeModel().showMessage("Please enable payload recording for this probe.", SessionSettingsDialog.PROBE_SETTINGS);
      } else {
         // The selection filter is initialised from the current sort before the new data is set.
         initSelectionFilter(getDefaultSort());
         setCallTreeData(payloadData.getData());
      }
      updateStatus();
   }

   @Override
   public ThreadStatusInfo getDefaultThreadStatus() {
      return ThreadStatusInfo.ALL;
   }

   @Override
   public boolean isCollapsible() {
      return getCustomFilterSet().isCollapsible();
   }

   @Override
   protected String getNestedViewKey() {
      return "nestedView";
   }

   public CallTreeView createAnalysisNode(DefaultMutableTreeNode root, List<CallTreeKey> customFilters, ActionSettings settings) {
      ViewSettings threadManager = getThreadManager();
      CalculationParameter callTreeSession = getCallTreeSession();
      return new CallTreeView(root, settings, owner.getCustomFilterSet(), customFilters, getSessionData(),
            threadManager.getSelectionFilter().getSelection(), (ThreadStatusInfo) threadManager.getThreadStatusModel(getDefaultThreadStatus()).getSelectedItem(),
            threadManager.getThreadFilter(), createHeaderView(), getViewContext().getFilterOptions(), this,
            createProbeRequest(), callTreeSession.getEntries(), callTreeSession.getGroupingKey(), null, 0L,
            owner.getViewModel().getTimeRange(), false);
   }

   @Override
   public boolean isTimed() {
      // A probe with no metadata counts as untimed.
      ProbeMetaData2 probeMetaData = getCustomFilterSet().getProbeMetaData();
      if (probeMetaData != null) return !probeMetaData.isUntimed();
      return false;
   }

   @Override
   public void addParameters(List<ParameterEntry> result) {
      owner.getViewModel().addParameters(result);
      super.addParameters(result);
   }

   @Override
   protected Icon getNodeIcon(String nodeText, PayloadNode payloadNode) {
      return getCustomFilterSet().getIcon(nodeText);
   }

   @Override
   public String getProbeDescription(ProbeType probeType) {
      return getNodeDescription();
   }

   @Override
   public String getNodeDescription() {
      return getCustomFilterSet().getTitle(false);
   }

   @Override
   public String getEmptyMessage(boolean blocking) {
      // Blocking requests get the fixed label for missing CPU recording, and other requests get
      // the base message.
      if (blocking)
         return CallTreeNode.withoutCpuRecordingNodeLabel;
      return super.getEmptyMessage(false);
   }

   public void showCallTree(final List<CallTreeKey> path, SelectionFilter resultDirection, AggregationLevel resultGrouping,
                            ThreadStatusInfo objectIndex, String classFilter, KeyedValue commonNameKey, MergeConfig mergeConfig,
                            List<CallTreeKey> commonNamePath, final AnalysisView view) {
      // With an analysis view, the path, class filter, grouping key and common-name path come from
      // the analysis, and the passed classFilter, commonNameKey and commonNamePath are
      // overwritten.
      if (view != null) {
         Analysis analysis = view.getAnalysis();
         if (view.getAnalysisMode().isPathBased()) {
            DefaultMutableTreeNode selectedPathKey = analysis.getSelectedNode();
            // A path-based analysis needs a CallTreeNode selected. Otherwise an alert is shown and
            // nothing about the view is changed.
            if (!(selectedPathKey instanceof CallTreeNode)) {
               FrontendUi.showMessage(this, FrontendMessages.getMessage("selected.path.not.available.from.analysis.alert"), null, 2);
               return;
            }

            setRootPath(getPath((CallTreeNode) selectedPathKey));
         }

         // Runs after the tree loads and returns to the analysis that started the navigation.
         pendingAction = new Runnable() {
            @Override
            public void run() {
               NodeModel actionModel = getActionRegistry().findAction(analysis.getSource().getKey(), false);
               // Only an AnalysisAction can reopen the view; any other registered action produces
               // an alert.
               if (!(actionModel instanceof AnalysisAction)) {
                  FrontendUi.showMessage(ProbeCallTreeView.this, FrontendMessages.getMessage("selected.path.not.available.in.analysis.alert"), null, 2);
                  return;
               }

               AnalysisAction analysisAction = (AnalysisAction) actionModel;
               AnalysisView oldTreeNode = analysisAction.getTypedView();
               // The old analysis view is reactivated only when reuse is enabled, it exists, and
               // its previous analysis equals this one. Otherwise the action is fired to open a
               // fresh view.
               if (((MainWindow) getWindow()).getSession().isReuseAnalysisViews() && oldTreeNode != null && analysis.equals(oldTreeNode.getPreviousAnalysis()))
                  ((MainWindow) getWindow()).getViewManager().getAnalysisDock().activate((ViewComponent) oldTreeNode);
               else
                  actionModel.actionPerformed(new ActionEvent(this, 0, null));
               // The view is read again after the branch, so copyFrom reaches whichever view is
               // current, reused or new.
               AnalysisView newTreeNode = analysisAction.getTypedView();
               if (newTreeNode != null)
                  newTreeNode.copyFrom(path, view);
            }
         };
         commonNamePath = analysis.getCommonNamePath();
         classFilter = analysis.getClassFilter();
         commonNameKey = analysis.getGroupingKey();
      } else
         setRootPath(path);

      // The tree is reset first, and the selection filter is initialised only when no root remains
      // after the reset.
      resetTree();

      if (getCallTreeModel().getRoot() == null)
         initSelectionFilter(resultDirection);

      loadCallTreeData(path, resultDirection, resultGrouping, objectIndex, classFilter,
            commonNameKey, mergeConfig, commonNamePath);
   }

   private void loadCallTreeData(List<CallTreeKey> path, SelectionFilter resultDirection, AggregationLevel resultGrouping,
                                 ThreadStatusInfo objectIndex, String classFilter, KeyedValue commonNameKey, MergeConfig mergeConfig,
                                 List<CallTreeKey> commonNamePath) {
      CallTree threadTree;

      // Loading stays flagged while settings are applied and the path chain is built, and finally
      // clears it even if either step throws.
      setLoading(true);
      try {
         getCallTree().update(() -> {
            applyCallTreeSettings(resultGrouping, resultDirection, objectIndex, classFilter, commonNameKey, mergeConfig, commonNamePath);
            getCustomFilterSet().getFilterModel().refresh();
         });
         threadTree = resolveThreads(path);
      } finally {
         setLoading(false);
      }

      // Requests data for the path chain. If a request is already pending, applyNodes drops this
      // one.
      applyNodes(false, threadTree, null);
   }

   private void applyCallTreeSettings(AggregationLevel resultGrouping, SelectionFilter resultDirection,
                                      ThreadStatusInfo objectIndex, String classFilter, KeyedValue commonNameKey,
                                      MergeConfig mergeConfig, List<CallTreeKey> commonNamePath) {
      // Expects the model root to be a CallTreeRoot; the common-name path and expansion are set on
      // it directly.
      CallTreeRoot treeRoot = (CallTreeRoot) getCallTreeModel().getRoot();

      treeRoot.getCommonNameFilter().setPath(commonNamePath);
      treeRoot.setExpanded(true);

      setAggregationLevel(resultGrouping);

      // The warning is queued only for timed probes whose requested status is not ALL, and only if
      // no analysis action is already pending, so the analysis action wins.
      if (isTimed() && objectIndex != ThreadStatusInfo.ALL && pendingAction == null) {
         pendingAction = () -> {
            String warningText = FrontendMessages.getMessage("probe.different.times.due.to.thread.states",
                  "Times are different from the call tree view<br/>because <b>All thread states</b> are displayed");
            FloatingLabel.show(warningText, getThreadStatusSelector().getComponent());
         };
      }

      // The status is forced to ALL, which is why times can differ from the source view and the
      // warning above exists.
      getThreadStatusSelector().setSelectedStatus(ThreadStatusInfo.ALL);
      setSelectionFilter(resultDirection);
      CalculationParameter callTreeSession = getCallTreeSession();
      // A non-empty class filter switches grouping to CLASSES with the given key. A null or empty
      // filter leaves the mode unchanged, but the filter value is still stored below.
      if (classFilter != null && !classFilter.isEmpty()) {
         callTreeSession.setMode(DisplayMode.CLASSES);
         callTreeSession.setGroupingKey(commonNameKey);
      }
      callTreeSession.setClassFilter(classFilter);
      getToolbar().getMergeSettings().setMergeConfig(mergeConfig);
   }

   @Override
   protected void showPathNotFound() {
      super.showPathNotFound();
      // A failed navigation also drops the pending action, so no analysis view opens and no
      // warning appears for a path that was not found.
      pendingAction = null;
   }

   @Override
   protected String getPathNotFoundMessage() {
      String superMessage = super.getPathNotFoundMessage();
      // For consolidated payloads, the hint is appended after an HTML line break.
      if (payloadConsolidated)
         return superMessage + "<br/>" + FrontendMessages.getMessage("payload.maybe.consolidated.label");
      return superMessage;
   }

   private CallTree resolveThreads(List<CallTreeKey> path) {
      // Builds a single chain from a root with id 0 and type 0. For example, the path [A, B] gives
      // root → A → B, and an empty path gives the root alone.
      CallTree root = new CallTree(0L, (short) 0);
      CallTree subNode = root;
      for (CallTreeKey callKey : path) {
         CallTree callTree = new CallTree(callKey.getId(), callKey.getType());
         subNode.addChild(callTree);
         subNode = callTree;
      }
      return root;
   }

   @Override
   public CalculationParameter getCalculationParameter() {
      return getCallTreeSession();
   }

   @Override
   protected CalculationParameter createChartPanel() {
      return getClassFilter();
   }

   @Override
   public Analysis buildNode(DefaultMutableTreeNode root, List path, ActionSettings settings) {
      // The raw path list is passed as the custom filter keys of the analysis node.
      return createAnalysisNode(root, path, settings);
   }
}
