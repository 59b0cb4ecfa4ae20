/*
 * Hosts the CPU profiling views, wrapping each child view in a lazy holder and wiring them to a
 * shared thread selection, the recording actions and the section lifecycle calls. Incoming
 * ProbeSnapshot events are turned into a list of pending methods seen in CPU samples.
 * showPendingClassDialog offers that list for exclusion in an auto-tuning dialog. The pending list
 * is shared by the data listener and the dialog and is locked on itself. Samples whose method
 * cannot be resolved yet are kept in sampleCounter for the next event. initTabs relies on
 * buildComponents having created the view holders it registers.
 */
package com.zendeno.frontend.sections;

import com.welneria.framework.gui.LazyInstance;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.base.AgentConnection;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.client.ProfilerLoader;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.calltree.request.RecordAllocationRequest;
import com.zendeno.core.snapshot.ProbeSnapshot;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.model.ViewFilter;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.core.util.collection.primitive.SampleCounter;
import com.zendeno.core.util.collection.primitive.SampleCounterImpl;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ViewMode;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.b.thread.ThreadSelection;
import com.zendeno.frontend.cpu.view.AutoTuningPanel;
import com.zendeno.frontend.callgraph.CallGraphView;
import com.zendeno.frontend.callsites.CallSiteTreeView;
import com.zendeno.frontend.sections.cpu.callsites.HotSpotsView;
import com.zendeno.frontend.sections.cpu.calltrace.CallTracerView;
import com.zendeno.frontend.treetable.actions.CallTracerToggleAction;
import com.zendeno.frontend.complexity.ComplexityAnalysisPanel;
import com.zendeno.frontend.complexity.action.RecordComplexityAction;
import com.zendeno.frontend.advancedcpu.javascript.JavaScriptXhrView;
import com.zendeno.frontend.advancedcpu.outlier.OutlierDetectionPanel;
import com.zendeno.frontend.cpu.view.action.CpuRecordAction;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.sections.views.calltree.CallTreeListener;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.ThreadSelectionManager;
import com.zendeno.frontend.calltree.actions.ResetRootAction;
import com.zendeno.frontend.noderemoval.RemovalPlan;
import com.zendeno.frontend.sections.views.common.ViewAction;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.b.a.signature.MethodSpec;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

public class CpuView extends AbstractSection implements DataListener, CallTreeListener {
   public static final String TITLE;
   private static final String ID = "zendeno.cpu";
   private static final Icon ICON16;
   private static final Icon ICON32;
   private LazyInstance<CallSiteTreeView> callTreeView;
   private LazyInstance<HotSpotsView> hotSpotsView;
   private LazyInstance<CallGraphView> callGraphView;
   private LazyInstance<OutlierDetectionPanel> outlierView;
   private LazyInstance<CallTracerView> callTracerView;
   private LazyInstance<ComplexityAnalysisPanel> complexityView;
   private LazyInstance<JavaScriptXhrView> xhrView;
   private ThreadSelectionManager threadSelection;
   private CpuRecordAction recordCpuAction;
   private ResetRootAction resetRootAction;
   private CallTracerToggleAction callTracerToggleAction;
   private RecordComplexityAction recordComplexityAction;
   /**
    * Methods seen in CPU samples that are not yet offered or excluded. Access is guarded by
    * synchronizing on the list itself, and its size is mirrored in the context's pending counter.
    */
   private final List<MethodSpec> pendingClasses;
   /**
    * Samples from the last update whose method descriptor could not be resolved; they are retried
    * on the next probe snapshot.
    */
   private SampleCounter sampleCounter;
   private AutoTuningPanel autoTuningPanel;
   /**
    * Result of the last SET_RECORD_CPU command. It is volatile so getRecordingHandle sees the
    * latest value from any thread.
    */
   private volatile AgentConnection.ExecutionResult recordingHandle;

   /**
    * Marks the section as unavailable for snapshots and usable with method calls.
    */
   private static DetailColumn<FrontendContext> createAvailability() {
      ViewAvailability availability = new ViewAvailability();
      availability.setSnapshotDisabled(true);
      availability.setMethodCallsEnabled(true);
      return availability;
   }

   public CpuView(FrontendContext context, ViewMode mode) {
      super(context, createAvailability(), mode);
      this.pendingClasses = new ArrayList();
      this.sampleCounter = new SampleCounterImpl();
      this.init(TITLE);
      // Subscribes to ProbeSnapshot events from the data hub; they arrive in
      // profilingDataAvailable.
      context.getDataHub().addListener(ProbeSnapshot.class, this);
   }

   @Override
   public Icon getIcon(boolean large) {
      return large ? ICON32 : ICON16;
   }

   @Override
   public String getId() {
      return "zendeno.cpu";
   }

   @Override
   public void onThreadSelectionChanged(ThreadSelection newItem) {
      // Sets a predefined cursor while the two main views take the new selection, then refreshes
      // them without clearing.
      this.setCursor(Cursor.getPredefinedCursor(3));
      this.callTreeView.apply((ctv) -> {
         ctv.setThreadSelection(newItem);
      });
      this.hotSpotsView.apply((hsv) -> {
         hsv.setThreadSelection(newItem);
      });
      this.refreshAll(false, false);
   }

   @Override
   public void onLoadStarted() {
      this.setCursor(Cursor.getPredefinedCursor(3));
      // At load start the views refresh with clear set, and at load finish without it. Both then
      // send a status-changed notice to the call tree and hot spots views.
      this.refreshAll(true, false);
      this.refreshViews();
   }

   @Override
   public void onLoadFinished() {
      this.setCursor(Cursor.getPredefinedCursor(3));
      this.refreshAll(false, false);
      this.refreshViews();
   }

   public CallGraphView getCallGraphView() {
      return this.callGraphView.get();
   }

   public CallTracerView getCallTracerView() {
      return this.callTracerView.get();
   }

   public ComplexityAnalysisPanel getComplexityView() {
      return this.complexityView.get();
   }

   public void dockCallGraph() {
      this.getCallGraphView().dock();
   }

   /**
    * A null descriptor skips setting a pending method but still docks the call tree view.
    */
   public void showMethod(MethodDescriptor2 methodDescriptor) {
      if (methodDescriptor != null) {
         this.callTreeView.get().setPendingMethod(methodDescriptor);
      }

      this.callTreeView.get().dock();
   }

   public void dockHotSpots() {
      this.hotSpotsView.get().dock();
   }

   public CpuRecordAction getRecordCpuAction() {
      return this.recordCpuAction;
   }

   public ResetRootAction getResetRootAction() {
      return this.resetRootAction;
   }

   public CallTracerToggleAction getCallTracerToggleAction() {
      return this.callTracerToggleAction;
   }

   public RecordComplexityAction getRecordComplexityAction() {
      return this.recordComplexityAction;
   }

   public ThreadSelectionManager getThreadSelection() {
      return this.threadSelection;
   }

   /**
    * Collects the current thread selection, threads, aggregation, scope, call tree nodes and
    * removal plan from the live views, then delegates to the full overload.
    */
   public void loadGraph(long method, ViewFilter viewFilter) {
      Object config = this.threadSelection.getSelectedItem2();
      Set<ThreadRecord> threads = this.getCurrentThread().getThreads();
      AggregationLevel aggregation = this.threadSelection.getAggregation();
      CallTreeScope selectedStatus = this.threadSelection.getSelectedStatus();
      List<ObjectLocation> callTreeNodes = this.getCallTreeNodes();
      RemovalPlan treeModel = this.getTreeModel();
      this.loadGraph(method, config, threads, aggregation, selectedStatus, callTreeNodes, treeModel, viewFilter);
   }

   public void loadGraph(long method, Object root, Set<ThreadRecord> threads, AggregationLevel aggregation, CallTreeScope selectedStatus, List<ObjectLocation> nodes, RemovalPlan removalPlan, ViewFilter viewFilter) {
      this.callGraphView.get().loadGraph(method, root, threads, aggregation, selectedStatus, nodes, removalPlan, viewFilter);
   }

   @Override
   public void suspendSection() {
      super.suspendSection();
      this.callTracerToggleAction.resetStarted();
      this.recordComplexityAction.resetStarted();
      // The two toggle actions are reset here, before the shared state reset that clearSection
      // also uses.
      this.resetState();
   }

   /**
    * Shared by suspend and clear. It returns the thread selection to its start state, disables its
    * panels, resets CPU recording, and empties the pending list, pushing the zero count to the
    * counter.
    */
   private void resetState() {
      this.threadSelection.reset();
      this.threadSelection.setPanelsEnabled(false);
      this.recordCpuAction.resetStarted();
      this.pendingClasses.clear();
      this.updatePendingCount();
   }

   @Override
   public void resumeSection() {
      super.resumeSection();
      FrontendContext context = this.getContext();
      this.threadSelection.setPanelsEnabled(true);
      // In a read-only data hub, all three recording actions are disabled and the session's
      // recording setting is not applied.
      boolean readOnly = context.getDataHub().isReadOnly();
      this.recordCpuAction.setEnabled(!readOnly);
      this.callTracerToggleAction.setEnabled(!readOnly);
      this.recordComplexityAction.setEnabled(!readOnly);
      if (!readOnly) {
         this.recordCpuAction.setRecording(context.getSessionConf().isRecordCpuEnabled());
      }

      this.threadSelection.reloadPanels();
   }

   @Override
   public void pauseSection() {
      super.pauseSection();
      // While paused, each action shows its started state and the thread panels stay disabled
      // until resume.
      this.callTracerToggleAction.showStartedState();
      this.recordComplexityAction.showStartedState();
      this.recordCpuAction.showStartedState();
      this.threadSelection.setPanelsEnabled(false);
   }

   @Override
   public void clearSection() {
      super.clearSection();
      this.resetState();
   }

   @Override
   public void closeSection() {
      super.closeSection();
      this.threadSelection.reloadPanels();
      this.threadSelection.setPanelsEnabled(true);
      if (this.recordCpuAction.isRecording()) {
         this.recordCpuAction.setRecording(false);
         this.setRecordCpu(true);
      }

   }

   public AgentConnection.ExecutionResult getRecordingHandle() {
      return this.recordingHandle;
   }

   /**
    * Sends the recording command to the agent and keeps its result. Only switching recording on
    * triggers a view refresh.
    */
   public void setRecordCpu(boolean state) {
      this.recordingHandle = this.getContext().getCommandExecutor().execute(CommandType.SET_RECORD_CPU, new RecordAllocationRequest(state));
      if (state) {
         this.refreshAll(false, false);
      }

   }

   @Override
   public void onProfileData(GcSnapshot snapshot) {
      // A full snapshot is handed to the complexity and call tracer views. onProfileDataUpdate
      // instead has them load recordings and traces from the data.
      this.complexityView.apply((ca) -> {
         ca.applyComplexityData(snapshot);
      });
      this.callTracerView.apply((ctv) -> {
         ctv.saveTraces(snapshot);
      });
   }

   @Override
   public void onProfileDataUpdate(GcSnapshot profileData, ProfilerLoader loader) {
      this.complexityView.invoke((ca) -> {
         ca.loadRecordings(profileData);
      });
      this.callTracerView.invoke((ctv) -> {
         ctv.loadTraces(profileData);
      });
   }

   public ThreadSelection getCurrentThread() {
      return this.threadSelection.getSelectedThread();
   }

   @Override
   public synchronized void profilingDataAvailable(DataEvent event) {
      ProfilingData data = event.getData();
      if (this.getContext().getSessionConf().isReadOnlySession()) {
         return;
      }

      if (data instanceof ProbeSnapshot) {
         this.handleProbeSnapshot((ProbeSnapshot)data);
      }

   }

   private void handleProbeSnapshot(ProbeSnapshot probeSnapshot) {
      SampleCounter stacks = probeSnapshot.getStacks();
      // Leftover samples are retried before the new stacks. Example: leftover {a}, where a now
      // resolves, and new stacks {b, c}, where b is still unknown. Then a and c join the pending
      // list (unless already pending or excluded), and sampleCounter ends as {b}.
      if (this.getContext().getSessionConf().isCpuEnabled()) {
         this.updatePendingClasses(this.sampleCounter);
         this.updatePendingClasses(stacks);
      }

      // The recording status, memory refresh, tracer reload, complexity event and data request
      // each follow their own flag in the same snapshot, checked independently.
      this.recordCpuAction.applyStatus(probeSnapshot);
      if (probeSnapshot.isMemoryEnabled()) {
         this.callTreeView.apply(CallTreeContext::refreshMemoryData);
      }

      if (probeSnapshot.isLocking()) {
         this.getCallTracerView().reloadTraces();
      }

      this.recordComplexityAction.handleEvent(probeSnapshot);
      if (probeSnapshot.isThreadDump()) {
         this.getComplexityView().requestData();
      }

   }

   /**
    * Resolves each sample through the method registry. Resolved methods are added once, in
    * first-seen order, unless an equal MethodSpec is already excluded. Unresolved samples become
    * the new sampleCounter. An empty counter returns at once and leaves sampleCounter as it was.
    */
   private void updatePendingClasses(SampleCounter counter) {
      if (!counter.isEmpty()) {
         synchronized(this.pendingClasses) {
            // samples whose method is not known yet are kept for the next update
            SampleCounterImpl unprocessed = new SampleCounterImpl();
            List<MethodSpec> excludedMethods = this.getContext().getSessionConf().getCpuSettings().getExcludedMethods();
            counter.forEach((sample) -> {
               MethodDescriptor2 methodDescriptor = ((FrontendContext)this.getContext()).getMethodRegistry().lookupDescriptor(sample);
               if (methodDescriptor != null) {
                  MethodSpec methodSpec = new MethodSpec(methodDescriptor);
                  if (!this.pendingClasses.contains(methodSpec) && !excludedMethods.contains(methodSpec)) {
                     this.pendingClasses.add(methodSpec);
                  }
               } else {
                  unprocessed.add(sample);
               }

            });
            this.updatePendingCount();
            this.sampleCounter = unprocessed;
         }
      }
   }

   /**
    * Defers the count update through SwingUtils.runLater. The list size is read when the task
    * runs, so several quick updates report the size at that moment.
    */
   private void updatePendingCount() {
      SwingUtils.runLater(() -> {
         ((FrontendContext)this.getContext()).getPendingCounter().setCount(this.pendingClasses.size());
      });
   }

   /**
    * Returns true only when the user confirms a selection or turns auto-tuning off; the config is
    * then saved and the window reloaded. It returns false without a dialog when the session config
    * is null, CPU profiling is off, test mode is on without alwaysShow, or nothing is pending.
    */
   public boolean showPendingClassDialog(boolean alwaysShow) {
      FrontendContext context = this.getContext();
      SessionConfig2 sessionConf = context.getSessionConf();
      if (sessionConf != null && sessionConf.isCpuEnabled() && (!FrontendApplication.isTestMode() || alwaysShow)) {
         synchronized(this.pendingClasses) {
            if (this.pendingClasses.isEmpty()) {
               return false;
            }

            // The panel is built once and reused for later dialogs.
            if (this.autoTuningPanel == null) {
               this.autoTuningPanel = new AutoTuningPanel(context);
            }

            this.autoTuningPanel.setHotSpots(this.pendingClasses);
         }

         // Shown outside the lock, so the data listener can still take the lock and add samples
         // while the dialog is up.
         this.autoTuningPanel.setVisible(true);
         // Cancelling keeps the pending list for a later dialog.
         if (this.autoTuningPanel.isCancelled()) {
            return false;
         } else {
            // Once confirmed, the pending list is emptied whether or not any method was selected.
            synchronized(this.pendingClasses) {
               this.pendingClasses.clear();
               this.updatePendingCount();
            }

            List<MethodSpec> hotSpotClasses = this.autoTuningPanel.getSelectedMethods();
            boolean disableAutoTuning = this.autoTuningPanel.isAutoTuningDisabled();
            if (hotSpotClasses.isEmpty() && !disableAutoTuning) {
               return false;
            } else {
               // Selected methods go to the excluded list, so updatePendingClasses skips them from
               // then on.
               sessionConf.getCpuSettings().getExcludedMethods().addAll(hotSpotClasses);
               if (disableAutoTuning) {
                  sessionConf.setAutoTuningEnabled(false);
               }

               ConfigManager.getInstance().saveAsync();
               context.reloadWindow(context.getFrame(), true);
               return true;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Does nothing while the data hub reports no data. Otherwise it queues the call tree and hot
    * spots refreshes through runWhenLoaded and then runs the queue.
    */
   public void refreshAll(boolean clear, boolean forceDocked) {
      FrontendContext context = this.getContext();
      if (!context.getDataHub().isAvailable()) {
         return;
      }

      LinkedList functions = new LinkedList();
      this.runWhenLoaded(this.callTreeView, functions, () -> {
         this.refreshCallTree(clear, forceDocked);
      });
      this.runWhenLoaded(this.hotSpotsView, functions, () -> {
         this.refreshHotSpots(clear, forceDocked);
      });
      this.runQueued(functions);
   }

   protected void refreshHotSpots(boolean clear, boolean forceDocked) {
      // Refreshes only while the call tree view reports not loaded, and only if forced or the hot
      // spots view is showing.
      if (!this.callTreeView.get().isLoaded() && (forceDocked || this.hotSpotsView.get().isShowing())) {
         this.hotSpotsView.get().refresh(clear);
      }

   }

   protected void refreshCallTree(boolean clear, boolean forceDocked) {
      // Uses the same guard for the call tree itself. The refresh is requested from the view
      // rather than run here.
      if (!this.callTreeView.get().isLoaded() && (forceDocked || this.callTreeView.get().isShowing())) {
         this.callTreeView.get().requestRefresh(clear, false);
      }

   }

   public void refreshViews() {
      this.callTreeView.apply(ViewAction::onStatusChanged);
      this.hotSpotsView.apply(ViewAction::onStatusChanged);
   }

   @Override
   protected void initActions() {
      super.initActions();
      this.recordCpuAction = new CpuRecordAction(this.getContext());
      // Resetting the root refreshes both main views without clearing.
      this.resetRootAction = new ResetRootAction() {
         @Override
         protected void onRootReset() {
            CpuView.this.refreshAll(false, false);
         }
      };
      this.callTracerToggleAction = new CallTracerToggleAction(this);
      this.recordComplexityAction = new RecordComplexityAction(this);
   }

   @Override
   protected void buildComponents() {
      super.buildComponents();
      // Thread selection starts in the running scope with its panels disabled; resumeSection
      // enables them.
      this.threadSelection = new ThreadSelectionManager(this.getContext(), CallTreeScope.RUNNING, true);
      this.threadSelection.addListener(this);
      this.threadSelection.setPanelsEnabled(false);
      // Each view is wrapped with a factory instead of being built here; the factory constructs
      // the view with this section as its owner.
      this.callTreeView = new LazyInstance(() -> {
         return new CallSiteTreeView(this);
      });
      this.hotSpotsView = new LazyInstance(() -> {
         return new HotSpotsView(this);
      });
      this.callGraphView = new LazyInstance(() -> {
         return new CallGraphView(this);
      });
      this.outlierView = new LazyInstance(() -> {
         return new OutlierDetectionPanel(this);
      });
      this.complexityView = new LazyInstance(() -> {
         return new ComplexityAnalysisPanel(this);
      });
      this.callTracerView = new LazyInstance(() -> {
         return new CallTracerView(this);
      });
      this.xhrView = new LazyInstance(() -> {
         return new JavaScriptXhrView(this);
      });
   }

   @Override
   protected void initTabs() {
      super.initTabs();
      this.addView(new ViewDescriptor(ViewType.CALL_TREE, this.callTreeView));
      this.addView(new ViewDescriptor(ViewType.HOT_SPOTS, this.hotSpotsView));
      this.addView(new ViewDescriptor(ViewType.CALL_GRAPH, this.callGraphView));
      // When isJfr is true, only the call tree, hot spots and call graph views are added.
      if (!this.isJfr()) {
         this.addView(new ViewDescriptor(ViewType.OUTLIER_DETECTION, this.outlierView));
         this.addView(new ViewDescriptor(ViewType.COMPLEXITY_ANALYSIS, this.complexityView));
         this.addView(new ViewDescriptor(ViewType.CALL_TRACER, this.callTracerView));
         this.addView(new ViewDescriptor(ViewType.JAVASCRIPT_XHR, this.xhrView));
      }

   }

   @Override
   public void activateSection() {
      super.activateSection();
      this.threadSelection.removeListener(this);
   }

   public List<ObjectLocation> getCallTreeNodes() {
      return this.callTreeView.get().getNodes();
   }

   public RemovalPlan getTreeModel() {
      // The removal plan comes from the call tree view's current hot spot type.
      return this.callTreeView.get().getHotSpotType().getRemovalPlan();
   }

   public CallTreeView getCallTreeView() {
      return this.callTreeView.get();
   }

   public void refreshXhrView() {
      this.xhrView.apply(JavaScriptXhrView::updateSelectionInfo);
   }

   static {
      // The title and icons are resolved once for the class.
      TITLE = FrontendMessages.getMessage("cpu.views.section.title");
      ICON16 = DialogUtil.loadIcon("cpu_16.png");
      ICON32 = DialogUtil.loadIcon("cpu_32.png");
   }
}
