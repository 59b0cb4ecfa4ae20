/*
 * Shows a probe's call tree, fetched from the agent as payload or class-filter queries through the
 * owning window's command executor. A ProbeViewContext supplies the view model, the probe context
 * and the filter state, and the view registers itself with the window's session manager when it is
 * built. loadCallTree builds PayloadCallTreeParameters, runs a PAYLOAD_CALLTREE_UPDATE command
 * and, on the event dispatch thread, shows either the returned tree or a message asking to enable
 * payload recording. revealPath jumps to a given call path: it applies the incoming view state,
 * turns the path into a one-branch CallTree and loads it. A follow-up action kept in pendingTask
 * runs once, later, from runPendingTask.
 */
package com.zendeno.frontend.probe.calltree;

import com.welneria.framework.gui.DataModel;
import com.welneria.framework.gui.GuiUtil;
import com.welneria.framework.gui.view.ViewElement;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.config.Probe;
import com.zendeno.config.settings.probes.ProbeViewSettings;
import com.zendeno.core.jfr.CommandType;
import com.zendeno.core.jfr.params.AggregationLevel;
import com.zendeno.core.jfr.params.CallTreeMode;
import com.zendeno.core.jfr.params.ExpandNodeParameters;
import com.zendeno.core.jfr.params.MergeConfig;
import com.zendeno.core.jfr.params.PayloadCallTreeParameters;
import com.zendeno.core.jfr.results.ExpandResult;
import com.zendeno.core.jfr.results.ProbeTreeResult;
import com.zendeno.core.jfr.results.TreeUpdate;
import com.zendeno.core.session.Session;
import com.zendeno.core.tree.CallTree;
import com.zendeno.core.tree.IdLineNumberPair;
import com.zendeno.core.tree.MethodFilter;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendWindow;
import com.zendeno.frontend.ui.chart.AbstractChartView;
import com.zendeno.frontend.ui.chart.ReportRow;
import com.zendeno.frontend.ui.chart.SessionListener;
import com.zendeno.frontend.ui.chart.ViewFilter;
import com.zendeno.frontend.ui.chart.ViewSettings;
import com.zendeno.frontend.ui.chart.ViewType;
import com.zendeno.frontend.ui.chart.payload.PayloadQueries;
import com.zendeno.frontend.ui.chart.time.TimeRange;
import com.zendeno.frontend.views.tree.analysis.AnalysisView;
import com.zendeno.frontend.views.tree.analysis.model.AnalysisFilter;
import com.zendeno.frontend.views.tree.analysis.model.AnalysisNode;
import com.zendeno.frontend.views.tree.analysis.model.AnalysisTreeModel;
import com.zendeno.frontend.views.tree.analysis.model.AnalysisViewAction;
import com.zendeno.frontend.views.tree.base.AbstractCallTreeView;
import com.zendeno.frontend.views.tree.controllers.NodeController;
import com.zendeno.frontend.views.tree.filters.NodeFilter;
import com.zendeno.frontend.views.tree.nodes.CallTreeComponent;
import com.zendeno.frontend.views.tree.nodes.CallTreeModel;
import com.zendeno.frontend.views.tree.nodes.CallTreeNode;
import com.zendeno.frontend.views.tree.nodes.MajorType;
import com.zendeno.frontend.views.tree.nodes.NodeFactory;
import com.zendeno.frontend.views.tree.nodes.filter.FilterState;
import com.zendeno.frontend.views.probe.ProbeContext;
import com.zendeno.frontend.views.probe.ProbeMessages;
import com.zendeno.frontend.views.probe.ProbeViewContext;
import com.zendeno.frontend.views.probe.ProbeViewHandle;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

/**
 * View for a probe call tree.
 */
public class ProbeCallTreeView extends AbstractCallTreeView
    implements SessionListener, ProbeViewHandle
  {
  /**
   * Name returned by getViewName; it differs from the "probeCallTree" id that matchesViewId
   * accepts.
   */
  public static final String PROBE_CALL_TREE
  = "ProbeCallTree" ;

  /**
   * Set once in the constructor; most model, filter and probe lookups in this view go through it.
   */
  private ProbeViewContext context ;
  /**
   * Follow-up action set by revealPath or applyViewState, posted once to the event queue by
   * runPendingTask and dropped by clearPendingTask. applyViewState only sets it when it is still
   * null, so a task set by revealPath takes precedence over the thread-state balloon.
   */
  private Runnable pendingTask ;
  /**
   * Copied from the last load result; getLabelText appends a note to the label while it is true.
   */
  private boolean payloadConsolidated ;

  public ProbeCallTreeView (ProbeViewContext context)
    {
    super (context.getOwner());

    this.context = context;

    setTitle (ProbeMessages.getString("probe.call.tree.view.title"));
    ((FrontendWindow) getOwnerWindow()).getSessionManager().addListener (this) ;
    }

  @Override
  public boolean isSortable()
    {
    return false ;
    }

  @Override
  protected com.zendeno.frontend.ui.chart.ChartViewModel getViewModel()
    {
    return context.getViewModel() ;
    }

  /**
   * Clears both the probe filter view and the tree holder. A reload follows only when the session
   * is connected and the recording state equals "enabled"; otherwise the view stays empty.
   */
  @Override
  public void refresh ()
    {
    getProbeView().reset();
    getTreeHolder().clear();

    if (((FrontendWindow) getOwnerWindow()).getSessionManager().isConnected())
      if (getRecordingState().equals ("enabled"))
        updateTree (false, false) ;
    }

  @Override
  public void requestRefresh()
    {
    // If the context has a data source, the refresh goes through it; with no data source the view
    // reloads itself directly.
    com.zendeno.frontend.views.probe.data.RefreshableDataSource refreshDataSource
    = (com.zendeno.frontend.views.probe.data.RefreshableDataSource) context.lookup (com.zendeno.frontend.views.probe.sources.DataSource.class) ;

    if (refreshDataSource != null)
      refreshDataSource.refresh();
    else
      refresh() ;
    }

  @Override
  protected CallTreeModel getCallTreeModel()
    {
    return context.getViewModel().getCallTreeModel();
    }

  /**
   * Resets the context node of the shown call tree.
   * @param  changePerspective  Only reset if set to true
   */
  @Override
  public void resetSelection (boolean changePerspective)
    {
    // Nothing happens when changePerspective is false, or when no tree component exists yet.
    if (changePerspective)
      {
      if (getTreeHolder().getTree() != null)
        setContextNode ((CallTree) null) ;
      }
    }

  @Override
  public void onSessionChanged (Session session)
    {
    }

  @Override
  public void onSessionClosed (Session session)
    {
    }

  @Override
  public AbstractChartView getView()
    {
    return this ;
    }

  @Override
  public boolean applySettings (Properties properties)
    {
    return true ;
    }

  /**
   * The session manager is notified of activity after the base release has run.
   */
  @Override
  public void release()
    {
    super.release() ;
    ((FrontendWindow) getOwnerWindow()).getSessionManager().notifyActivity();
    }

  @Override
  public void onNodeChanged (TreeUpdate.Event event, boolean hasNewNodes)
    {
    }

  @Override
  public CallTreeNode createNode (CallTree callTree, NodeFactory nodeFactory)
    {
    return new ProbeCallTreeNode (callTree, nodeFactory) ;
    }

  @Override
  protected void loadCallTree (
    boolean expandAll,
    CallTree path,
    List<CallTree> callTrees,
    List<IdLineNumberPair> selectedPath,
    boolean thisMethod)
    {
    // Returns without a request while a load is still running or after the view is closed.
    if (isBusy() || isClosed())
      return;

    // The activity notification is skipped in batch mode, but the request is still sent.
    if (!FrontendApplication.getInstance().isBatchMode())
      ((FrontendWindow) getOwnerWindow()).getSessionManager().notifyActivity();

    String probeName = getProbeName();
    // No request is sent for a probe without a name, and the tree is left unchanged.
    if (probeName != null)
      {
      // The last argument is 10000 when expandAll is set and 0 otherwise; the probe query from
      // createProbeQuery is attached with withQuery.
      PayloadCallTreeParameters requestParams
      = new PayloadCallTreeParameters (getCallTreeModel().getAggregationLevel(),
                                       getTreeModel().getInterval(),
                                       getThreadStateSelector().getSelectedState(),
                                       probeName,
                                       getViewFilters(),
                                       path,
                                       expandAll ? 10000 : 0)
      .withQuery (createProbeQuery());

      // Set before the asynchronous command and cleared again inside its callback, so the view
      // stays in the loading state until the result arrives.
      setLoading (true) ;

      ((FrontendWindow) getOwnerWindow()).getCommandExecutor().execute (
          CommandType.PAYLOAD_CALLTREE_UPDATE,
          wrapParameters (requestParams),
          getProbeContext().getTarget(),
          ProbeTreeResult.class,
          result -> GuiUtil.invokeOnEdt (() ->
            {
            // The callback is moved onto the event dispatch thread by GuiUtil.invokeOnEdt because
            // everything after this touches Swing components.
            setLoading (false) ;

            // Recorded even when the tree is replaced by the recording message below.
            payloadConsolidated = result.isConsolidated();

            // Payload recording is checked per probe id from the window's probe settings. When it
            // is off, a message replaces the tree and the time range is not initialised.
            if (!((FrontendWindow) getOwnerWindow()).getProbeSettings().isPayloadRecordingEnabled (getProbeId()))
              getTreeHolder().showMessage ("Please enable payload recording for this probe.",
                      com.zendeno.frontend.tags.Icons.MESSAGE);
            else
              {
              initTimeRange(getTreeModel());
              // A non-null selectedPath both switches selection on and supplies the path to
              // select.
              showCallTree (result.getCallTree(),
                                    selectedPath != null,
                                    selectedPath);
              }

            // Runs in both branches, so the status reflects every completed load.
            updateStatus();
            })) ;
      }
    }

  /**
   * PAYLOAD views get a payload query and CLASSES views a MethodFilter built from the filter value
   * and settings. Any other view type throws IllegalStateException carrying the view name.
   */
  private com.zendeno.agent.probe.query.ProbeQuery createProbeQuery()
    {
    ViewFilter view = getProbeView() ;
    ViewSettings settings = view.getSettings() ;

    switch (settings.getType())
      {
      case PAYLOAD:
        return createPayloadQuery();

      case CLASSES:
        return new MethodFilter (view.getFilterValue(), settings);

      default:
        throw new IllegalStateException (view.getName()) ;
      }
    }

  private com.zendeno.agent.probe.query.PayloadQuery createPayloadQuery()
    {
    return PayloadQueries.create (getProbeView()) ;
    }

  /**
   * Forwards to the EXPAND_PAYLOAD_CALLTREE_NODE command. Unlike loadCallTree, no target is passed
   * and the response consumer is not moved onto the event dispatch thread here.
   */
  @Override
  protected void expandPayloadNode (
    ExpandNodeParameters expandPayloadParameter,
    Consumer<ExpandResult> response)
    {
    ((FrontendWindow) getOwnerWindow()).getCommandExecutor().execute (
      CommandType.EXPAND_PAYLOAD_CALLTREE_NODE,
      expandPayloadParameter,
      ExpandResult.class,
      response);
    }

  /**
   * Despite the name, this returns the call tree model's TimeRange.
   */
  @Override
  protected TimeRange getTreeModel()
    {
    return getCallTreeModel().getTimeRange() ;
    }

  @Override
  public void reset()
    {
    context.reset();
    }

  @Override
  protected void reloadWith (
    boolean applySelectedThreadState,
    boolean applySelectionAfterLoading)
    {
    // applySelectionAfterLoading is ignored; the reload always passes false as the second flag.
    updateTree (applySelectedThreadState, false);
    }

  @Override
  protected NodeFilter getNodeFilter()
    {
    return null ;
    }

  @Override
  public boolean isCollapsible()
    {
    return false ;
    }

  @Override
  public boolean matchesViewId (String viewId)
    {
    // Matches only the id "probeCallTree", and only while the view is showing. A null viewId
    // throws NullPointerException.
    return viewId.equals ("probeCallTree") && isShowing();
    }

  @Override
  public FilterState getFilterState()
    {
    return context.getFilterState() ;
    }

  @Override
  public boolean isAvailable()
    {
    return true ;
    }

  @Override
  public CommandType getQuickInfoType()
    {
    return CommandType.QUICK_INFO_PAYLOAD_CALLTREE_NODE ;
    }

  @Override
  protected NodeController createController (CallTreeNode node)
    {
    return new ProbeCallTreeController (node, this,
                         (ProbeViewSettings) getSettingsProvider().getViewSettings(),
                         isTimed()) ;
    }

  @Override
  public void onActivated()
    {
    // Activation runs the base behaviour between prepareActivation and finishActivation.
    prepareActivation();
    super.onActivated() ;
    finishActivation();
    }

  @Override
  protected void setup()
    {
    super.setup();

    // The probe id is bound to the filter view after base setup. The thread-state selector is
    // offered only when hasThreadStatus is true.
    getProbeView().setProbeId (getProbeId());
    getCallTreeModel().addListener (this) ;
    getThreadStateSelector().setAvailable (hasThreadStatus());
    }

  @Override
  public boolean hasThreadStatus()
    {
    // Thread status needs a timed probe and a session that has thread status data.
    return isTimed() && !getSessionInfo().isThreadStatusUnavailable();
    }

  @Override
  public CallTreeMode getThreadStateFilter()
    {
    // Sessions without thread status always use the default ALL, whatever the selector holds.
    if (getSessionInfo().isThreadStatusUnavailable())
      return getDefaultThreadState();

    return super.getThreadStateFilter() ;
    }

  @Override
  protected void afterInit()
    {
    super.afterInit() ;
    initActions() ;
    }

  @Override
  public TreeCellRenderer createCellRenderer()
    {
    return new ProbeCallTreeCellRenderer (this) ;
    }

  @Override
  protected boolean isExpandOnSelect()
    {
    return false ;
    }

  @Override
  public String getViewName()
    {
    return PROBE_CALL_TREE;
    }

  @Override
  protected ViewElement getTableModel()
    {
    return context.getViewModel();
    }

  @Override
  protected void registerListeners()
    {
    super.registerListeners();
    // Base listeners come first; the probe filter view then reports its changes to this view.
    getProbeView().addListener (this);
    }

  protected com.zendeno.frontend.views.tree.CallTreeViewFilter createDefaultView()
    {
    return new com.zendeno.frontend.views.tree.CallTreeViewFilter ((FrontendWindow) getOwnerWindow(), false, false) ;
    }

  public com.zendeno.frontend.views.tree.CallTreeViewFilter getProbeView()
    {
    // The cast relies on the root view being the CallTreeViewFilter that createDefaultView builds.
    return (com.zendeno.frontend.views.tree.CallTreeViewFilter) super.getRootView();
    }

  @Override
  protected DataModel createDataModel()
    {
    return context.getProbeContext().createDataModel (context.getViewModel());
    }

  @Override
  public boolean isSortableView()
    {
    return false ;
    }

  private int getProbeId()
    {
    return getProbeContext().getId();
    }

  private String getProbeName()
    {
    return getProbeContext().getName();
    }

  @Override
  public ProbeContext getProbeContext()
    {
    return context.getProbeContext();
    }

  @Override
  protected void runPendingTask()
    {
    // The task is posted with invokeLater and then cleared, so it runs at most once and after the
    // current event finishes.
    super.runPendingTask();

    if (pendingTask != null)
      {
      SwingUtilities.invokeLater (pendingTask);
      pendingTask = null;
      }
    }

  @Override
  public CallTreeMode getDefaultThreadState()
    {
    return CallTreeMode.ALL;
    }

  @Override
  public boolean isPayloadEnabled()
    {
    return getProbeContext().isPayloadEnabled();
    }

  @Override
  protected String getLayoutId()
    {
    return "nestedView";
    }

  /**
   * Builds an AnalysisTreeModel from the current view state: time interval, the chooser's selected
   * thread state with ALL as default, scale, session snapshot, a freshly built probe query, and
   * the filter value and settings of the probe view.
   */
  public AnalysisTreeModel createTreeModel (
      DefaultMutableTreeNode root,
      List<IdLineNumberPair> selectedPathIds,
      AnalysisFilter filter)
    {
    CallTreeModel callTreeModel = getCallTreeModel();
    ViewFilter view = getProbeView();

    return new AnalysisTreeModel (
        root,
        filter,
        context.getProbeContext(),
        selectedPathIds,
        getColumnSettings(),
        callTreeModel.getTimeRange().getInterval(),
        (CallTreeMode) callTreeModel.getThreadStateChooser (getDefaultThreadState()).getSelectedItem(),
        callTreeModel.getScale(),
        getTableModel(),
        getSessionInfo().getSnapshot(),
        this,
        createProbeQuery(),
        view.getFilterValue(),
        view.getSettings(),
        null,
        0,
        context.getViewModel().getDisplayOptions(),
        false);
    }

  @Override
  public boolean isTimed()
    {
    // A probe without a descriptor counts as untimed, which also turns thread status off.
    ProbeDescriptor descriptor
    = getProbeContext().getDescriptor();

    if (descriptor != null)
      return !descriptor.isUntimed();
    else
      return false;
    }

  @Override
  public void setFilters (List<ReportRow> filters)
    {
    // The view model receives the filters before the base class applies them.
    context.getViewModel().setFilters (filters);

    super.setFilters (filters);
    }

  @Override
  protected Icon getIcon (String id, MajorType majorType)
    {
    return getProbeContext().getIcon (id);
    }

  @Override
  public String getTitle (Probe probe)
    {
    return getDescription() ;
    }

  @Override
  public String getDescription()
    {
    return getProbeContext().getDescription (false);
    }

  @Override
  public String getLabel (boolean forDescription)
    {
    // Only the description label differs; any other request uses the base label for false.
    return forDescription ? CallTreeNode.DESCRIPTION_LABEL :
                            super.getLabel (false);
    }

  public void revealPath (List<IdLineNumberPair> path,
                          TimeRange timeModel,
                          AggregationLevel aggregationLevel,
                          CallTreeMode threadState,
                          String packageName,
                          ViewSettings viewSettings,
                          MergeConfig mergeConfig,
                          List<IdLineNumberPair> pathExpanded,
                          AnalysisView samplerView)
    {
    // Stays null unless selection is used or no analysis view is given. With samplerView null, the
    // path to reveal is also the path to select.
    List<IdLineNumberPair> pathSelected = null ;

    if (samplerView != null)
      {
      final AnalysisNode analysisNodeView = samplerView.getAnalysisNode() ;

      // With selection on, the analysis view's selected node must be a CallTreeNode. Otherwise an
      // alert is shown and the method returns before changing any state.
      if (samplerView.getOptions().isUseSelection())
        {
        DefaultMutableTreeNode selectedNode
        = analysisNodeView.getSelectedNode() ;

        if (selectedNode instanceof CallTreeNode)
          pathSelected
          = getPath ((CallTreeNode) selectedNode) ;
        else
          {
          DialogUtil.showMessage (this, ProbeMessages.getString ("selected.path.not.available.from.analysis.alert"), null,
                                  2);
          return;
          }
        }

      // Runs after the load. It looks up the analysis action by the node's definition id and
      // alerts if it is not an AnalysisViewAction. An existing analysis view is reused only when
      // the session manager reuses views and that view's source node equals this node; otherwise
      // the action opens a new one. The path is then revealed in the resulting view.
      pendingTask = new Runnable()
        {
        @Override
        public void run()
          {
          com.zendeno.frontend.views.tree.analysis.model.AnalysisAction analysisNodeTab
          = getAnalysisActions().findAction (analysisNodeView.getDefinition().getId(),
                                        false) ;

          if (!(analysisNodeTab instanceof AnalysisViewAction))
            {
            DialogUtil.showMessage (ProbeCallTreeView.this,
                                    ProbeMessages.getString ("selected.path.not.available.in.analysis.alert"),
                                    null,
                                    2);
            return ;
            }

          final AnalysisViewAction analysisView = (AnalysisViewAction) analysisNodeTab;

          AnalysisView oldSamplerView = analysisView.getAnalysisView() ;

          if (((FrontendWindow) getOwnerWindow()).getSessionManager().isReusingViews() &&
              oldSamplerView != null && analysisNodeView.equals (oldSamplerView.getSourceNode()))
            ((FrontendWindow) getOwnerWindow()).getViewManager().getNavigator().show ((ViewElement) oldSamplerView) ;
          else
            analysisNodeTab.actionPerformed (new ActionEvent (this, 0, null)) ;

          AnalysisView newSamplerView = analysisView.getAnalysisView();

          if (newSamplerView != null)
            newSamplerView.revealPath (path, samplerView);
          }
        } ;

      // With an analysis view, its expanded path, package name and view settings replace the
      // values passed in.
      pathExpanded = analysisNodeView.getExpandedPath() ;
      packageName = analysisNodeView.getPackageName() ;
      viewSettings = analysisNodeView.getViewSettings() ;
      }
    else
      pathSelected = path ;

    // The time range is taken from timeModel here only when no tree component exists yet;
    // applyViewState sets it again later.
    resetContent() ;

    if (getTreeHolder().getTree() == null)
      initTimeRange(timeModel) ;

    applySelection(path, timeModel, aggregationLevel, threadState, packageName,
                   viewSettings, mergeConfig, pathExpanded, pathSelected);
    }

  private void applySelection(
      List<IdLineNumberPair> path,
      TimeRange timeModel,
      AggregationLevel aggregationLevel,
      CallTreeMode threadState,
      String packageName,
      ViewSettings viewSettings,
      MergeConfig mergeConfig,
      List<IdLineNumberPair> pathExpanded,
      List<IdLineNumberPair> pathSelected)
    {
    CallTree newContextNode;

    // Loading stays on while state is applied and the path chain is built, and finally resets it
    // even if either step throws.
    setLoading (true) ;

    try
      {
      // View-state changes run through the update guard's runSilently, followed by an update of
      // the probe's stored view state.
      getUpdateGuard().runSilently(() -> {
          applyViewState(aggregationLevel, timeModel, threadState, packageName,
                         viewSettings, mergeConfig, pathExpanded);
          getProbeContext().getViewState().update() ;
        });

      newContextNode = buildCallTree(path);
      }
    finally
      {
      setLoading (false) ;
      }

    // The built chain is the context path; expandAll and thisMethod are false and no call tree
    // list is passed.
    loadCallTree (false, newContextNode, null, pathSelected, false) ;
    }

  private void applyViewState(
      AggregationLevel aggregationLevel,
      TimeRange timeModel,
      CallTreeMode threadState,
      String packageName,
      ViewSettings viewSettings,
      MergeConfig mergeConfig,
      List<IdLineNumberPair> pathExpanded)
    {
    CallTreeComponent treeView = (CallTreeComponent) getTreeHolder().getTree() ;

    // Restoring is switched on after the expansion model receives the incoming expanded path.
    treeView.getExpansionModel().expandPath (pathExpanded);
    treeView.setRestoring (true) ;

    setAggregationLevel (aggregationLevel);

    // A balloon is scheduled only for timed probes whose incoming thread state was not ALL and
    // only if no other task is pending. It explains the times that differ, because the selector is
    // forced to ALL below.
    if (isTimed() && threadState != CallTreeMode.ALL && pendingTask == null)
      {
      pendingTask = () ->
        com.welneria.framework.gui.popup.Balloon.show (ProbeMessages.getString ("probe.different.times.due.to.thread.states",
                                        "Times are different from the call tree view<br/>because <b>All thread states</b> are displayed"),
                                   getThreadStateSelector().getComponent ());
      }

    getThreadStateSelector().setSelectedState (CallTreeMode.ALL);

    setTimeRange(timeModel) ;

    ViewFilter view = getProbeView() ;

    // A non-empty package name switches the view to CLASSES with the given settings; the filter
    // value is set in every case, null and empty included.
    if (packageName != null && !packageName.isEmpty())
      {
      view.setType (ViewType.CLASSES) ;
      view.setSettings (viewSettings);
      }

    view.setFilterValue (packageName);
    getToolbar().getMergeSelector().setMergeConfig (mergeConfig);
    }

  @Override
  protected void clearPendingTask()
    {
    super.clearPendingTask();

    pendingTask = null ;
    }

  @Override
  protected String getLabelText()
    {
    String labelText = super.getLabelText();

    // The consolidation note is appended as an HTML line break plus a localized message.
    if (payloadConsolidated)
      labelText += "<br/>" + ProbeMessages.getString ("payload.maybe.consolidated.label");

    return labelText ;
    }

  private CallTree buildCallTree (List<IdLineNumberPair> callPath)
    {
    CallTree root = new CallTree (0, (short) 0);
    CallTree last = root;

    for (IdLineNumberPair pathElement : callPath)
      {
      CallTree c = new CallTree (pathElement.getId(), pathElement.getLineNumber());

      last.addChild (c);

      last = c;
      }

    return root;
    }

  @Override
  public ViewFilter getRootView()
    {
    // Delegates to getProbeView, which calls the base getRootView, so this does not recurse.
    return getProbeView() ;
    }

  @Override
  protected ViewFilter createView()
    {
    return createDefaultView();
    }

  @Override
  public AnalysisNode createNodeView (
      DefaultMutableTreeNode root,
      List selectedPathIds,
      AnalysisFilter filter)
    {
    // The raw selectedPathIds list is passed through unchecked as a list of IdLineNumberPair.
    return createTreeModel (root, selectedPathIds, filter) ;
    }

  }
