/*
 * Shows one probe's payload call tree inside a probe container, which supplies the probe, run
 * control, root button factory and parent view. The view registers with the session controller for
 * PayloadData, builds a PeriodicRequest from the run control's range and threads, the probe query
 * and the current filter, and keeps the returned request id. Replies arrive on a data thread, are
 * passed to the Swing event thread, and are shown only if they match that id. Revealing a path
 * builds a one-branch tree, registers a restore action on the memento, and loads it, while
 * pendingAction defers one step until the next data update.
 */
package com.zendeno.frontend.probecalltree;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.dialogs.MessageBox;
import com.welneria.framework.gui.views.ViewComponent;
import com.zendeno.agent.probe.Probe3;
import com.zendeno.agent.probe.filter.ViewFilterBuilder;
import com.zendeno.agent.probe.filter.ProbeFilterSpec;
import com.zendeno.core.protocol.AgentCommand;
import com.zendeno.core.recording.ProbeSelection;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.core.recording.CallFilterRequest;
import com.zendeno.core.recording.PeriodicRequest;
import com.zendeno.core.protocol.events.ProfilingEvent;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.calltree.ClassSelection;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.datasets.DataSet;
import com.zendeno.core.protocol.data.PayloadData;
import com.zendeno.core.snapshot.ProbeSettings;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.session.SessionSettingsDialog;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.widgets.UpdateListener;
import com.zendeno.frontend.widgets.ScopedFilter;
import com.zendeno.frontend.widgets.ViewFilterPanel;
import com.zendeno.frontend.widgets.ViewFilterType;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.selector.threads.ThreadSelection;
import com.zendeno.frontend.calltree.TreeFilters;
import com.zendeno.frontend.views.SessionView;
import com.zendeno.frontend.views.calltree.base.TreeViewBase;
import com.zendeno.frontend.stacktrace.FilterTable;
import com.zendeno.frontend.views.calltree.nodes.CallTreeModel;
import com.zendeno.frontend.views.calltree.nodes.CallTreeViewNode;
import com.zendeno.frontend.calltree2.AbstractCallTreeEntry;
import com.zendeno.frontend.calltree2.ButtonStateUpdater;
import com.zendeno.frontend.calltree2.PayloadTreeNode;
import com.zendeno.frontend.calltree2.ProbeRunControl;
import com.zendeno.frontend.views.calltree.nodes.buttons.RootButtonFactory;
import com.zendeno.frontend.analysis.actions.AnalysisAction;
import com.zendeno.frontend.analysis.actions.AnalysisOptions;
import com.zendeno.frontend.analysis.actions.ResultAction;
import com.zendeno.frontend.analysis.actions.UntimedTreeView;
import com.zendeno.frontend.analysis.actions.AbstractAnalysis;
import com.zendeno.frontend.calltree.collapse.CallTreeAnalysis;
import com.zendeno.frontend.viewselector.toolbar.RecordAction;
import com.zendeno.frontend.j.icons.ProbeContainer;
import com.zendeno.frontend.j.icons.ProbeView;
import com.zendeno.frontend.j.icons.Probe;
import com.zendeno.frontend.view.action.HotSpotsAction;
import com.zendeno.frontend.probehotspot.ProbeHotSpotsView;
import com.zendeno.view.config.option.TimeUnit2;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public class ProbeCallTreeView
   extends TreeViewBase
   implements UpdateListener, ProbeView
{
   public static final String PROBE_CALL_TREE = "ProbeCallTree";
   /**
    * The id of the request still awaiting a reply, or -1 when none is outstanding. loadTree sends
    * only while it is -1, and payloadDataReceived accepts only the matching reply before setting
    * it back to -1; resetState also clears it.
    */
   private int pendingRequestId = -1;
   // runs on the event thread after the next data update
   private Runnable pendingAction;
   private ProbeContainer provider;
   /**
    * Taken from the last accepted payload reply and used only to extend the path-not-found
    * message.
    */
   private boolean consolidated;

   /**
    * Registers this view for PayloadData events and as a session view during construction; the
    * owner frame must be a SessionFrame or the cast fails.
    */
   public ProbeCallTreeView(ProbeContainer container)
   {
      super(container.getOwner());
      provider = container;
      setViewTitle("Probe Call Tree");
      
      ProfilingController controller = ((SessionFrame) getOwnerFrame()).getController();
      controller.addDataListener(PayloadData.class, this);
      controller.addView((SessionView) this);
   }

   @Override
   public boolean isStandalone()
   {
      return false;
   }

   @Override
   protected AutoUpdatable getAutoUpdatable()
   {
      return provider.getParentView();
   }

   @Override
   public void refreshView()
   {
      getFilterTable().updateFilter();
      getTreePanel().resetView();
      
      // The filter and tree panel are reset in every case, but new data is requested only when
      // connected and the update mode string is exactly "enabled".
      if (((SessionFrame) getOwnerFrame()).getController().isConnected() && getUpdateMode().equals("enabled"))
         update(false, false);
   }

   @Override
   public void refreshAll()
   {
      // When the container holds a hot spots view, the refresh goes through that view; otherwise
      // only this view is refreshed.
      HotSpotsAction hotSpots = (HotSpotsAction) provider.getView(ProbeHotSpotsView.class);
      if (hotSpots != null)
         hotSpots.refreshAll();
      else
         refreshView();
   }

   @Override
   protected ProbeRunControl getRunControl()
   {
      return provider.getParentView().getRunControl();
   }

   @Override
   public void setActive(boolean rebuildFilterPanel)
   {
      // Requests a tree with a null root only when a rebuild is asked for and a path panel already
      // exists.
      if (rebuildFilterPanel && getTreePanel().getPathPanel() != null)
         requestTree((CallTreeNode) null);
   }

   @Override
   public void dataSetAdded(DataSet data)
   {
   }

   @Override
   public void dataSetRemoved(DataSet data)
   {
   }

   @Override
   public ExportableView getExportableView()
   {
      return this;
   }

   @Override
   public boolean isExportable(Properties config)
   {
      return true;
   }

   @Override
   public void activate()
   {
      super.activate();
      ((SessionFrame) getOwnerFrame()).getController().refreshState();
   }

   @Override
   public void recordingChanged(ProbeSettings.ProbeRecording recording, boolean checkStructure)
   {
   }

   @Override
   public CallTreeViewNode createNode(CallTreeNode masterData, CallTreeModel model)
   {
      return new NonCollapsibleNode(masterData, model);
   }

   @Override
   protected void loadTree(boolean expandToTargetLevel, CallTreeNode treeRoot,
      List<CallTreeNode> rootNodes)
   {
      // A call is ignored while the view is frozen, loading or waiting for a reply, so repeated
      // calls during a pending request never send a second one.
      if (!isFrozen() && !isLoading() && pendingRequestId == -1)
      {
         if (!FrontendApplication.getInstance().isBatchMode())
         {
            ((SessionFrame) getOwnerFrame()).getController().refreshState();
         }

         String query = getProbeQuery();
         // A probe without a query sends nothing, and pendingRequestId stays -1.
         if (query != null)
         {
            // The last argument is 10000 when expandToTargetLevel is set and 0 otherwise; the
            // filter spec comes from createFilterSpec, which throws for filter types other than
            // payload and classes.
            PeriodicRequest request = new PeriodicRequest(
               getRunControl().getRange(),
               getThreadSelection().getThreadIds(),
               getThreadStatusSelector().getThreadStatus(),
               query,
               getCallTreeOptions(),
               treeRoot,
               expandToTargetLevel ? 10000 : 0).withFilter(createFilterSpec());
            // The id returned by sendRequest is registered with the controller and stored, so
            // payloadDataReceived can later compare it with PayloadData.getRequestId().
            pendingRequestId = ((SessionFrame) getOwnerFrame()).getController().registerRequest(sendRequest(request));
         }
      }
   }

   @Override
   protected int sendRequest(CallFilterRequest request)
   {
      return ((SessionFrame) getOwnerFrame()).getController().sendRequest(request);
   }

   @Override
   protected ThreadSelection getThreadSelection()
   {
      return getRunControl().getThreadSelection();
   }

   @Override
   public void closeView()
   {
      provider.close();
   }

   @Override
   protected void reload(boolean show, boolean forceReload)
   {
      // forceReload is not used; every reload is a plain update with the given show flag.
      update(show, false);
   }

   @Override
   protected RecordAction getRecordAction()
   {
      return null;
   }

   @Override
   public boolean isRecordingSupported()
   {
      return false;
   }

   @Override
   public boolean isShownView(String viewID)
   {
      // Matches only the literal id "probeCallTree", and only while the component is showing.
      return viewID.equals("probeCallTree") && isShowing();
   }

   @Override
   public RootButtonFactory getRootButtonFactory()
   {
      return provider.getRootButtonFactory();
   }

   @Override
   public boolean supportsComparison()
   {
      return false;
   }

   @Override
   protected AgentCommand getQuickInfoCommand()
   {
      return AgentCommand.QUICK_INFO_PAYLOAD_CALLTREE_NODE;
   }

   @Override
   protected AbstractCallTreeEntry createEntry(CallTreeViewNode node)
   {
      // Each entry carries the node, the payload quick-info command, the view's time unit and
      // whether the probe is timed.
      return new FlaggedTreeNode(
         node, getQuickInfoCommand(), (TimeUnit2) getViewSettings().getTimeUnit(), isTimed());
   }

   @Override
   public void viewShown()
   {
      beforeShow();
      super.viewShown();
      afterShow();
   }

   @Override
   public void resetState()
   {
      super.resetState();
      // Clearing the pending id lets the next loadTree send a request again, even if an earlier
      // reply never arrived.
      pendingRequestId = -1;
   }

   @Override
   protected void initComponents()
   {
      super.initComponents();
      // Ties the filter table to this probe and subscribes this view to run control changes before
      // the thread status selector learns whether times apply.
      getFilterTable().setProbeId(Integer.valueOf(getProbeId()));
      getRunControl().addListener(this);
      getThreadStatusSelector().setTimed(isTimed());
   }

   @Override
   protected void setupActions()
   {
      super.setupActions();
      registerActions();
   }

   @Override
   public TreeCellRenderer createCellRenderer()
   {
      return new ProbeCallTreeCellRenderer(this);
   }

   @Override
   protected boolean isInverted()
   {
      return false;
   }

   @Override
   public String getViewId()
   {
      return PROBE_CALL_TREE;
   }

   @Override
   protected ViewComponent getViewComponent()
   {
      return provider.getParentView();
   }

   @Override
   protected void initFilters()
   {
      super.initFilters();
      getFilterTable().addFilterListener(this);
   }

   protected FilterTable createFilterTable()
   {
      return new FilterTable((SessionFrame) getOwnerFrame(), false, false);
   }

   public FilterTable getFilterTable()
   {
      // Safe to cast because createViewFilterPanel always builds the panel through
      // createFilterTable.
      return (FilterTable) super.getViewFilterPanel();
   }

   @Override
   public boolean supportsExport()
   {
      return false;
   }

   private int getProbeId()
   {
      return getProbe().getId();
   }

   private String getProbeQuery()
   {
      return getProbe().getQuery();
   }

   public Probe getProbe()
   {
      return provider.getProbe();
   }

   /**
    * Synchronized across data threads; PayloadData is handed to the Swing event thread, and any
    * other data goes to the base class.
    */
   @Override
   public synchronized void profilingDataAvailable(ProfilingEvent event)
   {
      ProfilingData data = event.getData();

      // In a read-only session every event is dropped here, including non-payload data that would
      // otherwise reach the base class.
      if (((SessionFrame) getOwnerFrame()).getSessionConf().isReadOnly()) {
         return;
      }

      if (data instanceof PayloadData)
      {
         final PayloadData payloadData = (PayloadData) data;
         SwingLafUtils.invokeLater(
            () -> {
               payloadDataReceived(payloadData);
            });
      }
      else
         super.profilingDataAvailable(event);
   }

   @Override
   protected void dataUpdated()
   {
      super.dataUpdated();
      // The queued action is posted to run later on the event thread and cleared at once, so it
      // runs once, after the next data update.
      if (pendingAction != null)
      {
         SwingUtilities.invokeLater(pendingAction);
         pendingAction = null;
      }
   }

   private void payloadDataReceived(PayloadData data)
   {
      // Replies for any other request, such as a stale one after resetState, are dropped without
      // calling loadingFinished.
      if (data.getRequestId() != pendingRequestId)
         return;

      pendingRequestId = -1;

      consolidated = data.isConsolidated();

      // With payload recording off for this probe, a message pointing to the probe settings page
      // replaces the tree; loadingFinished runs in both branches.
      if (!((SessionFrame) getOwnerFrame()).getProbeSettings().isPayloadRecordingEnabled(getProbeId()))
      {
         getTreePanel().showMessage("Please enable payload recording for this probe.", SessionSettingsDialog.PROBE_SETTINGS);
      }
      else
      {
         initThreadSelection(getThreadSelection());
         showTree(data.getTree());
      }

      loadingFinished();
   }

   @Override
   public ThreadStatus2 getDefaultThreadStatus()
   {
      return ThreadStatus2.ALL;
   }

   @Override
   protected String getHelpTopic()
   {
      return "nestedView";
   }

   public UntimedTreeView createUntimedAnalysis(DefaultMutableTreeNode exportRoot,
      List<ObjectLocation> initialPath, final AnalysisOptions options)
   {
      // Captures the current thread ids, selected thread status, run options, sort mode, filter
      // spec, filter text and scoped filter at creation time.
      ProbeRunControl control = getRunControl();
      ViewFilterPanel filterPanel = getFilterTable();
      return new UntimedTreeView(
         exportRoot,
         options, provider.getProbe(), initialPath, getDisplaySettings(), 
         control.getThreadSelection().getThreadIds(), (ThreadStatus2) control.getThreadStatusCombo(getDefaultThreadStatus()).getSelectedItem(),
         control.getOptions(), getViewComponent(), getTreeSettings().getSortMode(), this, createFilterSpec(),
         filterPanel.getFilterText(), filterPanel.getScopedFilter());
   }

   /**
    * Picks the filter by the scoped filter's type: PAYLOAD gives a builder from the filter table,
    * CLASSES gives a ClassSelection over the filter text. Any other type throws
    * IllegalStateException carrying the panel's name.
    */
   private ProbeFilterSpec createFilterSpec()
   {
      ViewFilterPanel filter = getFilterTable();
      ScopedFilter scope = filter.getScopedFilter();
      ViewFilterType type = scope.getType();
      switch (type)
      {
         case PAYLOAD:
            return createPayloadFilter();
         case CLASSES:
            return new ClassSelection(filter.getFilterText(), scope);
      }
      throw new IllegalStateException(filter.getName());
   }

   private ViewFilterBuilder createPayloadFilter()
   {
      return TreeFilters.createBuilder(getFilterTable());
   }

   @Override
   public boolean isTimed()
   {
      // A probe without a definition counts as untimed.
      Probe3 probe = getProbe().getProbeDefinition();
      if (probe != null)
         return !probe.isUntimed();
      else
         return false;
   }

   @Override
   public void addActions(List<ActionDescriptor> actions)
   {
      // The parent view's actions are added before this view's own.
      provider.getParentView().addActions(actions);
      super.addActions(actions);
   }

   @Override
   protected Icon getPayloadIcon(String label, PayloadTreeNode node)
   {
      return getProbe().getIcon(label);
   }

   @Override
   public String getPayloadText(String label, PayloadTreeNode node)
   {
      return getProbe().getDisplayName(label);
   }

   @Override
   public String getPayloadName(PayloadTreeNode node)
   {
      return getProbe().getPayloadName(false);
   }

   @Override
   public String getSubtitle(boolean keepPayloadPrefix)
   {
      // With keepPayloadPrefix set the subtitle is a fixed text; otherwise the base class builds
      // it with the flag off.
      if (keepPayloadPrefix)
         return "without CPU recording";
      else
         return super.getSubtitle(false);
   }

   /**
    * Works in two modes. With an analysis, the analysis's source node must be a call tree node;
    * its path is selected, and after the next data update the matching result view is shown or
    * recomputed and asked to show filterPath. Without an analysis, filterPath itself is selected.
    */
   public void revealPath(List<ObjectLocation> filterPath, ThreadSelection threads,
      AggregationLevel aggregationLevel, ThreadStatus2 status, String classFilter,
      ScopedFilter textFilter, ProbeSelection probes, List<ObjectLocation> fullPath,
      final CallTreeAnalysis analysis)
   {
      if (analysis != null)
      {
         final AbstractAnalysis abstractAnalysis = analysis.getAnalysis();

         DefaultMutableTreeNode source = abstractAnalysis.getSourceNode();
         if (!(source instanceof CallTreeViewNode))
         {
            IconLoader.showMessage(this, "The selected path cannot be shown from this call tree analysis", null, 2);
            return;
         }

         setSelectedPath(getPath((CallTreeViewNode) source));

         pendingAction = new Runnable()
         {
            @Override
            public void run()
            {
               // Looks the action up by the analysis descriptor's action id; only a ResultAction
               // has a result view that can show the path.
               AnalysisAction analysisAction =
                  getAnalysisActions().findAction(abstractAnalysis.getDescriptor().getActionId());
               if (!(analysisAction instanceof ResultAction))
               {
                  IconLoader.showMessage(
                     ProbeCallTreeView.this,
                     "The selected path cannot be shown in this call tree analysis",
                     null, 2);
                  return;
               }
               ResultAction action = (ResultAction) analysisAction;

               CallTreeAnalysis treeView = action.getResultView();
               // An existing result view is reused only while the controller is busy and the view
               // came from this same analysis; otherwise the action is run again.
               if (((SessionFrame) getOwnerFrame()).getController().isBusy() && treeView != null && abstractAnalysis.equals(treeView.getSourceAnalysis()))
               {
                  ((SessionFrame) getOwnerFrame()).getViewManager().getNavigator().select((ViewComponent) treeView);
               }
               else
               {
                  // Inside the anonymous Runnable, this is the Runnable, so it becomes the event
                  // source rather than the view.
                  analysisAction.actionPerformed(new ActionEvent(this, 0, null));
               }

               // Read again because running the action may have created a new result view.
               treeView = action.getResultView();
               if (treeView != null)
               {
                  treeView.showPath(filterPath, analysis);
               }
            }
         };

         // The analysis's own full path and filters override the values the caller passed.
         fullPath = abstractAnalysis.getFullPath();
         classFilter = abstractAnalysis.getClassFilter();
         textFilter = abstractAnalysis.getTextFilter();
      }
      else
         setSelectedPath(filterPath);

      prepareReveal();

      // The caller's threads become the thread selection only when no path panel exists yet.
      if (getTreePanel().getPathPanel() == null)
      {
         initThreadSelection(threads);
      }

      loadWithRefresh(filterPath, threads, aggregationLevel,
         status, classFilter, textFilter, probes, fullPath);
   }

   private void loadWithRefresh(List<ObjectLocation> filterPath, ThreadSelection threads,
      AggregationLevel aggregationLevel, ThreadStatus2 status, String classFilter,
      ScopedFilter textFilter, ProbeSelection probes, List<ObjectLocation> fullPath)
   {
      // The revealing flag covers only the memento setup and tree building, and the finally block
      // clears it even if they throw, so loadTree always runs with it off.
      setRevealing(true);
      CallTreeNode treeRoot;
      try
      {
         // The restore action keeps the arguments given here and invalidates the probe's view
         // state after restoring, when the memento runs it later.
         getMemento().setRestoreAction(
            () -> {
               restoreState(aggregationLevel, threads, status, classFilter,
                  textFilter, probes, fullPath);

               getProbe().getViewState().invalidate();
            });

         treeRoot = buildPathTree(filterPath);
      }
      finally
      {
         setRevealing(false);
      }
      // Still passes loadTree's guards, so nothing is sent while another request is pending or the
      // view is frozen or loading.
      loadTree(false, treeRoot, null);
   }

   private void restoreState(AggregationLevel aggregationLevel, ThreadSelection threads,
      ThreadStatus2 status, String classFilter, ScopedFilter textFilter, 
      ProbeSelection probes, List<ObjectLocation> fullPath)
   {
      // Assumes a path panel exists and is a ButtonStateUpdater; the full path is applied and the
      // panel expanded.
      ButtonStateUpdater dataSetFilterPanel =
         (ButtonStateUpdater) getTreePanel().getPathPanel();
      dataSetFilterPanel.getPathModel().setPath(fullPath);
      dataSetFilterPanel.setExpanded(true);
      
      setAggregationLevel(aggregationLevel);
      // The check runs before the status is forced to ALL below: for a timed probe whose caller
      // status was not ALL, and with no action already queued, a hint explains why times differ.
      if (isTimed() && status != ThreadStatus2.ALL && pendingAction == null)
      pendingAction = () -> MessageBox.showHint("<html>Times are different from the call tree view<br>because <b>All thread states</b> are displayed", getThreadStatusSelector().getComponent());
      getThreadStatusSelector().setThreadStatus(ThreadStatus2.ALL);
      setThreadSelection(threads);
      ViewFilterPanel viewFilterPanel = getFilterTable();
      // Only a non-empty class filter switches the panel to CLASSES and applies the scoped filter;
      // the filter text is set either way, even to null or empty.
      if (classFilter != null && !classFilter.isEmpty())
      {
         viewFilterPanel.setFilterType(ViewFilterType.CLASSES);
         viewFilterPanel.setScopedFilter(textFilter);
      }
      viewFilterPanel.setFilterText(classFilter);
      getProbeSelector().getModel().setSelection(probes);
   }

   @Override
   protected void resetPath()
   {
      super.resetPath();
      // A path reset also drops any queued action so it cannot run after the reset.
      pendingAction = null;
   }

   @Override
   protected String getPathNotFoundText()
   {
      String s = super.getPathNotFoundText();
      if (consolidated)
         s += "<br>It may be that the corresponding payload has been consolidated.";
      return s;
   }

   // builds a single chain of nodes that follows the given path
   private CallTreeNode buildPathTree(List<ObjectLocation> filterPath)
   {
      // Every step becomes the only child of the node before it. For example, the path [A, B]
      // gives root(0,0) → A → B, and an empty path gives just the root.
      CallTreeNode packageRoot = new CallTreeNode(0L, (short) 0);
      CallTreeNode currentNode = packageRoot;
      for (ObjectLocation step : filterPath)
      {
         CallTreeNode child = new CallTreeNode(step.getId(), step.getKind());
         currentNode.addChild(child);
         currentNode = child;
      }

      return packageRoot;
   }

   @Override
   public ViewFilterPanel getViewFilterPanel()
   {
      return getFilterTable();
   }

   @Override
   public AbstractAnalysis createAnalysis(DefaultMutableTreeNode exportRoot, List initialPath, AnalysisOptions options)
   {
      // The raw initial path list is passed through unchanged to the untimed analysis.
      return createUntimedAnalysis(exportRoot, initialPath, options);
   }

   @Override
   protected ViewFilterPanel createViewFilterPanel()
   {
      // Creates a FilterTable, which getFilterTable's cast relies on.
      return createFilterTable();
   }
}
