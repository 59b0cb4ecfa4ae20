/*
 * Shows an analysis computed from a call tree. It wraps two pieces: a HotspotBase source, which
 * supplies data models, renderers, settings and the toolbar, and a panel D that subclasses create.
 * A result arrives through showAnalysis and is applied at once, or queued until onShow for
 * snapshot loads. applyAnalysis stores the result as root, pushes it into the panel and rebuilds
 * the tree. A rebuild runs through refreshWith, which turns the root node into a request using
 * TreeBuilder and the action settings, and then refreshTree, which applies the toolbar's class
 * filter before the inherited call-tree refresh. initialize creates the panel and toolbar and
 * createActions creates the analyze menu, so most other methods depend on those having run.
 */
package com.zendeno.frontend.analysis.view;

import com.welneria.framework.gui.popup.TooltipPopup;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.gui.treetable.CellWrapper;
import com.welneria.framework.gui.treetable.TreeTable;
import com.zendeno.core.analysis.AnalysisResult;
import com.zendeno.core.analysis.AnalysisTask;
import com.zendeno.core.analysis.ExtraFlag;
import com.zendeno.core.analysis.NodeFilter;
import com.zendeno.core.analysis.RecursionCollapser;
import com.zendeno.core.analysis.TreeBuilder;
import com.zendeno.core.analysis.TreeTransformer;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.comm.response.AllocationUpdate;
import com.zendeno.core.comm.response.ChildrenResult;
import com.zendeno.core.comm.settings.AggregationKind;
import com.zendeno.core.comm.settings.ProfileSettings;
import com.zendeno.core.comm.settings.RecordingMode;
import com.zendeno.core.comm.settings.SortOptions;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.allocation.AllocSampledRequest;
import com.zendeno.core.comm.settings.alloc.SortMode;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.heap.ViewFilter;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.CallSiteNode;
import com.zendeno.frontend.common.view.GroupMode;
import com.zendeno.frontend.d.display.ExecutionSiteLink;
import com.zendeno.frontend.common.view.NodeDetails;
import com.zendeno.frontend.common.view.SessionAware;
import com.zendeno.frontend.stacktrace.SessionManager;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.frontend.common.view.component.DetailsTab;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.common.view.thread.ThreadScope;
import com.zendeno.frontend.d.b.thread.ThreadSelection;
import com.zendeno.frontend.ui.table.TableModel2;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.analysis.actions.ActionNode;
import com.zendeno.frontend.analysis.actions.AllocationTreeView;
import com.zendeno.frontend.analysis.actions.AnalyzeMenu;
import com.zendeno.frontend.views.cpu.analysis.model.DetailHotspot;
import com.zendeno.frontend.analysis.actions.HotspotBase;
import com.zendeno.frontend.analysis.actions.ResultViewAction;
import com.zendeno.frontend.analysis.actions.ResultViewAction.ViewLoadMode;
import com.zendeno.frontend.analysis.actions.TimedHotspot;
import com.zendeno.frontend.analysis.actions.ViewActionOptions;
import com.zendeno.frontend.views.cpu.handler.NodeHandler;
import com.zendeno.frontend.hotspots.HotSpotBacktraceTab;
import com.zendeno.frontend.hotspots.HotSpotTreeRenderer;
import com.zendeno.frontend.views.cpu.threads.ThreadTreeHost;
import com.zendeno.frontend.calltree.node.ActionContext;
import com.zendeno.frontend.calltree.node.CallTreeModel;
import com.zendeno.frontend.views.cpu.tree.CallTreeNode;
import com.zendeno.frontend.views.cpu.tree.CallTreeView;
import com.zendeno.frontend.calltree.node.CountType;
import com.zendeno.frontend.views.cpu.tree.ModelActions;
import com.zendeno.frontend.views.cpu.tree.NodeFactory;
import com.zendeno.frontend.views.cpu.tree.NodeFactoryBase;
import com.zendeno.frontend.calltree.node.NodeHelper;
import com.zendeno.frontend.views.cpu.tree.NodeMeasure;
import com.zendeno.frontend.calltree.node.Options;
import com.zendeno.frontend.calltree.node.ProfileModel;
import com.zendeno.frontend.views.cpu.tree.ValueMode;
import com.zendeno.frontend.views.cpu.tree.ViewHelper;
import com.zendeno.frontend.views.cpu.tree.settings.ActionSettings;
import com.zendeno.frontend.views.live.LivenessAware;
import com.zendeno.frontend.views.live.LivenessEvents;
import com.zendeno.frontend.views.live.alloc.AllocationCallNode;
import com.zendeno.frontend.probe.DetailRequest;
import com.zendeno.frontend.views.source.navigation.ExecutionSiteNavigator;
import com.zendeno.model.Probe2;
import com.zendeno.model.tree.CellValue;
import com.zendeno.model.tree.cell.CellModel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * R is the analysis result type and D the panel that shows it; raw-type warnings are suppressed
 * because raw List and SessionManager values are used throughout.
 */
@SuppressWarnings("rawtypes")
public abstract class CallTreeAnalysis<R extends AnalysisResult, D extends AnalysisPanel<R>>
      extends CallTreeView implements RecursionCollapser.Analyzable, SessionAware, ThreadTreeHost, AnalyzeMenuHost, ViewFactory,
                                      LivenessAware, LivenessEvents.Listener
{
  /**
   * Settings key returned by getSettingsKey for every subclass alike.
   */
  private static final String ANALYSES_KEY = "zendeno.callTree.analyses";
  /**
   * Panel from createTree, set in initialize and null before then; refreshWith, applyAnalysis,
   * copyFrom and the menu and item builders all dereference it.
   */
  private D tree;
  
  /**
   * Current data source, replaced by each applied analysis; most of the view's decisions are
   * delegated to it.
   */
  private HotspotBase source;
  /**
   * Source of the view this one was copied from in copyFrom; applyAnalysis clears it again.
   */
  private HotspotBase previousSource;
  /**
   * Last applied result; getRequest derives the tree request from it, so a refresh needs
   * applyAnalysis to have set it first.
   */
  private R root;  
  /**
   * Toolbar returned by source.attach in initialize; its grouping mode and class name drive the
   * class filter and the payload checks.
   */
  private SessionManager toolbar;
  /**
   * Actions queued by showAnalysis for snapshot loads, run in insertion order by onShow.
   */
  private List<Runnable> pendingActions = new ArrayList<>();
  /**
   * Analyze menu created in createActions; attachListener, detach, addMenuActions and
   * addToolbarSections read it, so they need createActions to have run.
   */
  private AnalyzeMenu state;
  private ResultViewAction mode;
  /**
   * Kept here because getTitle is overridden to return this value rather than the inherited title.
   */
  private String title;

  public CallTreeAnalysis(BaseView parent, HotspotBase source, ResultViewAction mode)
  {
    super(parent);
    this.source = source;
    this.mode = mode;
  }
  
  protected abstract D createTree();

  @Override
  public String getSettingsKey()
  {
    return ANALYSES_KEY;
  }

  public D getTree()
  {
    return tree;
  }
  
  @Override
  public ViewPanel getDataModel()
  {
    return this;
  }

  public ResultViewAction getMode()
  {
    return mode;
  }

  @Override
  public AnalyzeMenu getAnalyzeMenu()
  {
    return state;
  }

  public HotspotBase getPreviousSource()
  {
    return previousSource;
  }

  @Override
  public CellValue<?> createDataSource()
  {
    // Both the data model and the nodes below are built by the source, with isFlatView passed
    // along (false unless a subclass overrides it).
    return source.createDataModel(getViewContext(), isFlatView());
  }
  
  @Override
  public CallTreeNode createNode(com.zendeno.core.heap.CallTreeNode request, CallTreeModel parent)
  {
    return source.createModel(request, parent, isFlatView());
  }
  
  /**
   * Builds allocation-specific nodes when the source counts allocations and uses the default model
   * for every other data type; createFactory returns this factory.
   */
  protected NodeFactory createNodeFactory()
  {
    return new NodeFactory(this)
    {
      @Override
      protected CallTreeModel createModel(com.zendeno.core.heap.CallTreeNode request)
      {
        if (CallTreeAnalysis.this.source.getDataType() == CountType.ALLOCATIONS)
          return new AllocationCallNode(CallTreeAnalysis.this, request);
        else
          return super.createModel(request);
      }
    };
  }
  
  @Override
  public boolean isHotSpots()
  {
    return false;
  }

  @Override
  public TreeCellRenderer createCellRenderer()
  {
    // isHotSpots is false in this class, so the source's renderer is used unless a subclass turns
    // hot-spot mode on.
    if (isHotSpots())
      return new HotSpotBacktraceTab(this);
    else
      return source.createRenderer(this);
  }

  @Override
  public boolean accepts(String methodName)
  {
    return false;
  }

  @Override
  public ViewPanel.ViewModelSource<TableModel2> createModelSource()
  {
    return () -> source.createTableModel((FrontendFrame) getFrame(), isFlatView());
  }
  
  @Override
  protected ProfileSettings getProfileSettings()
  {
    return source.getSettings();
  }
  
  protected boolean isFlatView()
  {
    return false;
  }
  
  /**
   * Entry point for new results; the given source replaces the current one only when the result is
   * actually applied.
   */
  public void showAnalysis(R result, HotspotBase source, ViewLoadMode mode)
  {
    // snapshot results are applied once the view is shown
    if (mode == ViewLoadMode.SNAPSHOT)
      addPending(() -> applyAnalysis(result, source, mode));
    else
      applyAnalysis(result, source, mode);    
  }

  private void addPending(Runnable runnable)
  {
    pendingActions.add(runnable);
  }
  
  @Override
  public void onShow()
  {
    super.onShow();
    // Queued snapshot results run after the inherited show logic, in the order they were added.
    for (Runnable action : pendingActions)
      action.run();
  }

  private void applyAnalysis(R result, HotspotBase source, ViewLoadMode mode)
  {
    // In hot-spot mode the result holder's item list is replaced by the source's events; when the
    // source has no events the list stays empty.
    if (isHotSpots())
    {
      List values = getResultHolder().getData().getItems();
      values.clear();
      List events = source.getEvents();
      if (events != null)
        values.addAll(events);
    }
    this.source = source;
    // A newly applied result has no copy origin, so any source remembered by copyFrom is dropped.
    previousSource = null;
    this.root = result;
    // refresh(!reload) resets the action settings only on a first load. Example: isReload() true
    // gives refresh(false), so the current filters and sort options survive the reload.
    boolean reload = mode.isReload();    
    tree.setAnalysis(source, result, reload);
    tree.setResult(result);
    // The toolbar is reset before refresh runs, so the rebuild reads its state after the reset.
    getToolbar().reset();
    refresh(!reload);
    attachModel(getModelHolder());
  }
  
  /**
   * Rebuilds without a method list; fixFilter true resets the action settings first.
   */
  public void refresh(boolean fixFilter)
  {
    refreshWith(fixFilter, (List) null);
  }

  /**
   * Builds the request from the applied result and reshapes it with TreeBuilder when action
   * settings exist. It then clears the panel and rebuilds the tree through refreshTree.
   */
  public void refreshWith(boolean fixFilter, List<ObjectLocation> methods)
  {
    com.zendeno.core.heap.CallTreeNode request = getRequest();
    ActionSettings settings = getActionSettings();
    if (settings != null)
    {
      if (fixFilter)
        settings.reset();
      tree.setTarget(settings.getTarget());
      SortOptions options = settings.getSortOptions();
      // The two TreeBuilder flags follow the source. The first is true only for an unresolved
      // source that is not count based, the second for any unresolved source. Example: resolved
      // false and count based true gives (false, true); resolved true gives (false, false).
      boolean resolved = source.isResolved();
      TreeBuilder builder = new TreeBuilder(getSession(), getAggregation(), isRecursionCollapsed());
      request = builder.build(request, options, !resolved && !source.isCountBased(), !resolved);
    }
    tree.clear();
    refreshTree(request, fixFilter, methods);
  }
  
  protected boolean isRecursionCollapsed()
  {
    return false;
  }

  /**
   * Synchronized on this, like refreshInternal. The class filter is applied with default flags
   * before the inherited refresh, and in hot-spot mode the header column title is refreshed
   * afterwards.
   */
  @Override
  public synchronized void refreshTree(com.zendeno.core.heap.CallTreeNode root, boolean fixFilter, List<ObjectLocation> methods)
  {
    super.refreshTree(applyClassFilter(root, ExtraFlag.DEFAULT), fixFilter, methods);
    if (isHotSpots())
    {
      getHeaderColumn().setHeaderValue(getHeaderTitle());
      refreshHeader();
    }
  }

  /**
   * Returns root unchanged unless the toolbar groups by classes and has a non-empty class name.
   * Otherwise TreeTransformer filters it using that class, the source's own ViewFilter if any, the
   * frame's instrumentation and live-mode settings, and the diff and thread-state flags.
   */
  private com.zendeno.core.heap.CallTreeNode applyClassFilter(com.zendeno.core.heap.CallTreeNode root, ExtraFlag flags)
  {
    GroupMode mode = toolbar.getGrouping().getMode();      
    if (mode == GroupMode.CLASSES)
    {
      String className = toolbar.getClassName();
      if(className != null && !className.isEmpty()) 
      {
        ViewFilter classFilter = new ViewFilter(className, toolbar.getGrouping());
        ViewFilter pre;
        // Source filters of any other type are not passed on, and pre stays null.
        if (source.getFilters() instanceof ViewFilter)
          pre = (ViewFilter) source.getFilters();
        else
          pre = null;
        root = TreeTransformer.transform(root, getSession(),
              ((FrontendFrame) getFrame()).getConnection().getRecordingMode() == RecordingMode.INSTRUMENTATION,
              getSession().getClassSource(), ((FrontendFrame) getFrame()).getSessionConf().getCallTreeSettings().isLiveMode(),
              pre, classFilter, flags, isSnapshotDiff(), isAllThreadStates());        
      }
    }
    return root;
  }
  
  public boolean isAllThreadStates()
  {
    return false;
  }
  
  /**
   * Because isAllThreadStates returns false here, this equals source.isResolved() unless a
   * subclass overrides isAllThreadStates.
   */
  private boolean isSnapshotDiff()
  {
    return !isAllThreadStates() && source.isResolved();
  }  

  @Override
  public void onRefresh()
  {
    super.onRefresh();
    refresh(false);
  }
  
  @Override
  protected boolean hasTotals()
  {
    return true;
  }

  /**
   * The panel is created before super.initialize() so it is non-null in any override that runs
   * during it; the toolbar is set only afterwards, from source.attach(this).
   */
  @Override
  protected void initialize()
  {
    tree = createTree();    
    super.initialize();
    toolbar = source.attach(this);
  }

  protected D getTreeView()
  {
    return tree;
  }
  
  /**
   * Puts the panel at the top and the toolbar at the bottom of the content panel; both must
   * already have been set by initialize.
   */
  @Override
  protected void layoutComponents()
  {
    super.layoutComponents();
    JPanel panel = getContentPanel();
    panel.add(tree, BorderLayout.NORTH);
    panel.add(toolbar, BorderLayout.SOUTH);
    applyBorder();
  }

  @Override
  protected void attachListeners()
  {
    super.attachListeners();
    getToolbar().attach(this);
  }

  @Override
  public SessionManager<?> getToolbar()
  {
    return toolbar;
  }

  @Override
  protected synchronized void requestChildren(CallTreeNode selected, int firstLevel, int lastLevel,
                                              Consumer<ChildrenResult> consumer)
  {    
  }

  @Override
  protected boolean isSelectable(DefaultMutableTreeNode node)
  {
    return false;
  }

  /**
   * Selects all threads and resets the analyze menu's actions; state must already exist from
   * createActions.
   */
  @Override
  public void attachListener()
  {
    super.attachListener();
    setThreadSelection(new ThreadSelection(ThreadScope.ALL_THREADS));
    state.resetActions();
  }

  @Override
  protected boolean supportsExport()
  {
    return false;
  }
  
  /**
   * Resets the menu actions and closes the toolbar before the inherited detach.
   */
  @Override
  public void detach()
  {
    state.resetActions();
    toolbar.close();
    super.detach();
  }

  /**
   * Items are appended in a fixed order: inherited items, the source's parameters with session
   * info, model actions, column filters, the view filter text when it is non-empty, and finally
   * the panel's own items.
   */
  @Override
  protected void addActionItems(List<ItemDescriptor> items)
  {
    super.addActionItems(items);
    source.addParameters(items, ((FrontendFrame) getFrame()).getSession().getSessionInfo());
    ModelActions.addActions(items, source.getParameters(), getSession());
    ViewHelper.addFilters(items, source.getColumns());
    String filterText = source.getFilters().getInputText();
    if(filterText != null && !filterText.isEmpty()) 
      items.add(new ItemDescriptor(CommonViewsMessages.getString("view.filter.parameter.label"), "viewFilter", filterText));
    tree.addActionItems(items);
  }

  @Override
  public void onTimeSelected(long timeStamp)
  {
    if (source instanceof TimedHotspot)
    {
      TimedHotspot timedSpan = (TimedHotspot) source;
      showTimes(timeStamp, timedSpan);
    }
  }

  /**
   * Opens the CPU view at the given time with the timed source's threads, selection, aggregation,
   * status, parameters and columns. The filter is passed only when it is a non-empty ViewFilter;
   * otherwise null is passed.
   */
  protected void showTimes(long timeStamp, TimedHotspot timedSpan)
  {
    ViewFilter filter = null;
    if (timedSpan.getFilters() instanceof ViewFilter)
    {
      filter = (ViewFilter) timedSpan.getFilters();
      if (filter.isEmpty())
        filter = null;
    }
    getSession().getView(CpuView.class).showTimedHotspot(timeStamp, 
          timedSpan.getThreads(), timedSpan.getThreadSelection(), timedSpan.getAggregation(), 
          timedSpan.getThreadStatus(), timedSpan.getParameters(), timedSpan.getColumns(), filter);
  }

  @Override
  public void reload()
  {
    refreshAll();
  }

  /**
   * Final, so the request always goes through getRootFor, which subclasses may override to choose
   * another node of the result.
   */
  protected final com.zendeno.core.heap.CallTreeNode getRequest()
  {
    return getRootFor(root);
  }

  protected com.zendeno.core.heap.CallTreeNode getRootFor(R request)
  {
    return request.getNode();
  }
  
  protected R getRoot()
  {
    return root;
  }

  /**
   * Falls back to METHOD aggregation when no source is set.
   */
  @Override
  public AggregationKind getAggregation()
  {
    if (source != null)
      return source.getAggregation();
    else
      return AggregationKind.METHOD;
  }

  @Override
  public NodeDetails getNodeDetails(DefaultMutableTreeNode element)
  {
    return getDetails(element);
  }

  @Override
  protected NodeHandler createHandler(CallTreeNode node)
  {
    // Builds a fresh data source only to hand its cell model to the source's selector.
    return source.createSelector(node, (CellModel) createDataSource().getModel(), this);
  }

  @Override
  public boolean matchesFilter(String filterText)
  {
    return super.matchesFilter(filterText) && source.isAccepted(filterText);
  }

  @Override
  public void resetState()
  {
    getActionSettings().restoreDefaults();
  }
  
  @Override
  public boolean isCollapsed()
  {
    return source.isCountBased();
  }

  /**
   * Outside payload grouping every payload counts as used; in payload grouping the source decides.
   */
  @Override
  public boolean isUsedPayload(String payload)
  {
    if (isPayloadMode())
      return source.isSupported(payload);
    else
      return true;
  }
  
  /**
   * Recursions are collapsed only for a sorted source in payload grouping; getThreadStateKind then
   * needs a TimedHotspot source.
   */
  @Override
  protected com.zendeno.core.heap.CallTreeNode prepareRoot(com.zendeno.core.heap.CallTreeNode root)
  {
    if (source.isSorted() && isPayloadMode())    
      return RecursionCollapser.collapse(root, this, getThreadStateKind());
    else
      return super.prepareRoot(root);
  }
  
  protected boolean isPayloadMode()
  {
    return toolbar.getGrouping().getMode() == GroupMode.PAYLOAD;
  }
  
  public HotspotBase getSource()
  {
    return source;
  }

  @Override
  public void setAggregation(AggregationKind aggregation)
  {
  }

  @Override
  protected String getTitleText()
  {
    return source.getColumnTitle();
  }
  
  @Override
  protected boolean supportsSorting()
  {
    return !isAllThreadStates();
  }

  @Override
  public StatisticsUnit getMeasureKind()
  {
    return source.getMeasureType();
  }

  @Override
  public ProfileModel getProfileModel()
  {
    return source.getModel();
  }

  @Override
  protected ThreadSelection getThreadSelection()
  {
    return source.getFilter();
  }

  @Override
  protected String getHeaderTitle()
  {
    return getSource().getDataType().getName();
  }

  @Override
  public String getTypeName()
  {
    return source.getColumnAbbreviation();
  }

  @Override
  protected CallTreeAnalysis self()
  {
    return this;
  }
  
  /**
   * Only timed sources carry a thread status; any other source raises
   * UnsupportedOperationException, so callers such as prepareRoot and copyFrom rely on a
   * TimedHotspot source.
   */
  @Override
  public CallTreeScope getThreadStateKind()
  {
    if (source instanceof TimedHotspot) 
    {
      return ((TimedHotspot) source).getThreadStatus();
    }
    else
    {
      throw new UnsupportedOperationException();
    }
  }

  @Override
  public boolean isCountBased()
  {
    return true;
  }

  @Override    
  public void refreshAll()
  {
    refresh(false);
  }

  /**
   * Creates the analyze menu after the inherited actions. A locked menu starts inactive, and
   * addToolbarSections then leaves its toolbar menu out.
   */
  @Override
  protected void createActions()
  {
    super.createActions();
    state = new AnalyzeMenu(this);
    if (state.isLocked())
      state.setActive(false);
  }

  @Override
  protected void setTitle(String newTitle)
  {
    title = newTitle;
    super.setTitle(newTitle);
  }
  
  @Override
  protected String getTitle()
  {
    return title;
  }

  @Override
  public boolean isTimed()
  {
    return source instanceof TimedHotspot;
  }

  @Override
  protected DetailsTab createDetailsTab()
  {
    return new DetailsPanel(this);
  }

  @Override
  public boolean isExportable()
  {
    return source.isExportable();
  }

  @Override
  protected void setNode(CallTreeModel node, NodeMeasure value)
  {
    source.applyConfig(node);
  }

  /**
   * The source styles the toolbar before each internal refresh, under the same lock on this as
   * refreshTree.
   */
  @Override
  protected synchronized void refreshInternal(ActionContext action, com.zendeno.core.heap.CallTreeNode node, boolean fixFilter, List<ObjectLocation> methods)
  {
    source.applyStyle(getToolbar());
    super.refreshInternal(action, node, fixFilter, methods);
  }

  @Override
  public boolean canExport()
  {
    return source.isVisible();
  }

  @Override
  public boolean canSort()
  {
    return source.isVisible();
  }

  @Override
  public boolean isGrouped()
  {
    return source.isTimed();
  }
  
  /**
   * Takes over another analysis view's state: it records that view's source, copies its panel,
   * carries over its class filter, and then rebuilds for the given methods with reset settings.
   */
  public void copyFrom(List<ObjectLocation> methods, CallTreeAnalysis other)
  {
    previousSource = other.getSource();
    tree.copyFrom(other.getTreeView());
    SessionManager newToolbar = getToolbar();
    SessionManager oldToolbar = other.getToolbar();
    
    String classFilter = oldToolbar.getClassName();
    // The grouping mode is always set to classes, but the old grouping is copied only when the
    // class name is non-empty; the class name is copied even when null or empty.
    newToolbar.setGroupMode(GroupMode.CLASSES);
    if (classFilter != null && !classFilter.isEmpty())
      newToolbar.setGrouping(oldToolbar.getGrouping());
    newToolbar.setClassName(classFilter);
    
    refreshWith(true, methods);
    
    // When the two thread-state scopes differ, a tooltip explains the changed times. The worker
    // waits 300 ms off the event thread, and done() shows the popup on the event thread at the
    // panel's header label.
    if (getThreadStateKind() != other.getThreadStateKind())
    {
      SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>()
      {
        @Override
        protected Object doInBackground() throws Exception
        {
          Thread.sleep(300);
          return null;
        }
        @Override
        protected void done()
        {
          String text = CommonViewsMessages.getHtml("analysis.different.times.due.to.thread.states", 
              "Times are different from the call tree analysis<br/>because <b>All thread states</b> are displayed");
          TooltipPopup.show(text, CallTreeAnalysis.this.getTreeView().getHeaderLabel());
        }
      };
      worker.execute();
    }
  }
  
  @Override
  protected Probe2 resolveProbe(NodeHelper helper)
  {
    return source.resolveFilter(helper);
  }
  
  @Override
  public String getDescription()
  {
    return source.getTooltip();
  }
  
  /**
   * Additional outgoing methods are appended only when the options are sortable and the node is an
   * ArrayNode; otherwise the source's list is used as it is. Locked options build a default view,
   * and unlocked ones a view with this analysis as its context.
   */
  @Override
  public HotspotBase createView(ActionNode node, List<ObjectLocation> additionalOutgoingMethods, ViewActionOptions options)
  {
    List outgoingMethods = source.getMethodsFor(node);
    List effectiveOutgoingMethods;
    if (options.isSortable() && node instanceof ActionNode.ArrayNode)
    {
      effectiveOutgoingMethods = new ArrayList<>();
      effectiveOutgoingMethods.addAll(outgoingMethods);
      effectiveOutgoingMethods.addAll(additionalOutgoingMethods);
    }
    else
    {
      effectiveOutgoingMethods = outgoingMethods;
    }
    if (options.isLocked())
      return source.withDefaultView(node, effectiveOutgoingMethods, options);
    else
      return source.withContext(node, effectiveOutgoingMethods, this, options);    
  }
  
  @Override
  public void registerModes(List<ResultViewAction> modes)
  {
    source.addActions(modes, this, mode, isExpandable());
  }

  protected boolean isExpandable()
  {
    return true;
  }
  
  /**
   * Mutates and returns the view's own request: it gets a filter built from the source's node name
   * and sorting, and is marked limited.
   */
  protected AllocSampledRequest buildAllocRequest(AllocationTreeView view)
  {
    AllocSampledRequest request = view.getAllocationRequest();
    request.setFilter(createRecordFilter());
    request.setLimited(true);
    return request;
  }
  
  /**
   * Without a sort mode, the allocation tree is fetched with a blocking ALLOCATION_UPDATE command,
   * and null is returned when no update comes back. With a sort mode, the view's existing root is
   * reused; callers treat null as no query.
   */
  protected com.zendeno.core.heap.CallTreeNode buildAllocNode(AllocationTreeView view, AllocSampledRequest request)
  {
    if (request.getSortMode() == SortMode.NONE)
    {
      AllocationUpdate progress = ((FrontendFrame) getFrame()).getConnection()
            .executeSync(CommandType.ALLOCATION_UPDATE, request, AllocationUpdate.class);
      if (progress != null)
        return progress.getNode();
      else
        return null;
    }
    else
    {
      return view.getAllocationRoot();
    }
  }
  
  private ViewFilter createRecordFilter()
  {
    return new ViewFilter(source.getNodeName(), source.getSorting());
  }  

  @Override
  protected void addMenuActions(MenuBuilder builder)
  {
    super.addMenuActions(builder);
    builder.addMenu(state.getMenu(), MenuBuilder.PRIORITY_NORMAL + 50);
    tree.addMenuItems(builder);
  }

  /**
   * The source's toolbar part and a separator share priority PRIORITY_NORMAL + 50; the analyze
   * menu is added at PRIORITY_NORMAL + 30, and only when the menu is not locked.
   */
  @Override
  protected void addToolbarSections(ToolBarBuilder sections)
  {
    super.addToolbarSections(sections);
    sections.add(getSource().getParent(), ToolBarBuilder.PRIORITY_NORMAL + 50);
    sections.addSeparator(ToolBarBuilder.PRIORITY_NORMAL + 50);
    if (!state.isLocked())
      sections.add(state.getToolbarMenu(true), ToolBarBuilder.PRIORITY_NORMAL + 30);
  }

  /**
   * Returns null unless class grouping with a non-empty class name is active; the returned filter
   * ignores its extra arguments and reuses applyClassFilter with the flags it receives.
   */
  private NodeFilter createTimeSource()
  {
    NodeFilter source = null;
    GroupMode mode = toolbar.getGrouping().getMode();      
    if (mode == GroupMode.CLASSES)
    {
      String className = toolbar.getClassName();
      if(className != null && !className.isEmpty()) 
        source = (node, flags, firstFlag, secondFlag) -> applyClassFilter(node, flags);
    }
    return source;
  }

  /**
   * The task gets the session and the possibly null filter from createTimeSource, plus the sort
   * options when action settings exist.
   */
  protected AnalysisTask createAnalysisTask()
  {
    AnalysisTask task = new AnalysisTask(getSession(), createTimeSource());
    ActionSettings actionSettings = getActionSettings();
    if (actionSettings != null)
      task.setOptions(actionSettings.getSortOptions());
    return task;
  }
  
  public boolean isSortFixed()
  {
    return source.isExpanded();
  }
  
  public boolean isMergeAllowed()
  {
    return !isAllThreadStates();
  }
  
  public boolean isFiltering()
  {
    return false;
  }
  
  public boolean showsTable()
  {
    return true;
  }
  
  public boolean isTreeVisible()
  {
    return true;
  }
  
  public boolean isLinked()
  {
    return false;
  }
  
  @Override
  protected boolean isHotSpotsView()
  {
    return isHotSpots();
  }
  
  @Override
  public boolean isTreeView()
  {
    return !isHotSpots();
  }
  
  @Override
  public CellWrapper createCellWrapper(TreeTable table, TreeCellRenderer wrapped)
  {
    if (isHotSpots())
      return new HotSpotTreeRenderer(this, table, wrapped);
    else
      return super.createCellWrapper(table, wrapped);
  }
  
  @Override
  public String getMenuTitle()
  {
    if (isHotSpots())
      return CommonViewsMessages.getString("hot.spots.menu");
    else
      return super.getMenuTitle();
  }
  
  @Override
  protected boolean isTimeColumn()
  {
    if (isHotSpots())
      return getSource().getDataType() == CountType.TIMES;
    else
      return super.isTimeColumn();
  }
  
  @Override
  protected String getAverageTitle()
  {
    if (isHotSpots())
      return FrontendMessages.getMessage("average.time.column");
    else
      return super.getAverageTitle();
  }
  
  @Override
  protected boolean isHotSpotMode()
  {
    return isHotSpots();
  }
  
  @Override
  protected CallTreeView.ColumnSet createColumnsModel()
  {
    if (isHotSpots())
      return new CallTreeView.ColumnSet();
    else
      return super.createColumnsModel();
  }
  
  @Override
  protected DetailRequest getDetailRequest()
  {
    if (source instanceof DetailHotspot)
      return ((DetailHotspot) source).getTooltipRequest();
    else
      return super.getDetailRequest();
  }

  /**
   * Call sites are forwarded without their path, while execution sites pass it on.
   */
  @Override
  public void onCallSiteSelected(CallSiteNode link, TreePath path)
  {
    getSelectionHandler().onCallSite(link, null);
  }

  @Override
  public void onExecutionSite(ExecutionSiteLink link, TreePath path)
  {
    getSelectionHandler().onExecutionSite(link, path);
  }
  
  private ExecutionSiteNavigator getSelectionHandler()
  {
    return getSession().getSelectionHandler().getView(ExecutionSiteNavigator.class);
  }
  
  /**
   * Root node of the result holder's data, not of the applied analysis result.
   */
  public com.zendeno.core.heap.CallTreeNode getSelectionNode()
  {
    return getResultHolder().getData().getRootNode();
  }

  public void addLegend(List<ResultViewAction> legend)
  {
  }

  /**
   * Example: sum 1000 with a measure of 300 gives 700 for null options or any mode other than
   * TOTAL, and 1000 for TOTAL; a null measure always gives the plain sum. Exportable sources get a
   * total row carrying that value, while others pass the node and measure to addTotals.
   */
  protected void applyTotals(CallTreeModel total, NodeMeasure totalMeasure, Options options, long sum)
  {
    boolean exportable = isExportable();
    // the measured value is subtracted unless total values are shown
    boolean needsGrouping = options != null && options.getMode() == ValueMode.TOTAL ? false : true;
    long value = needsGrouping && totalMeasure != null ? sum - totalMeasure.getValue(): sum;
    if (exportable)
    {
      total.setValue(value);
      addTotalRow(total);
    }
    else
    {
      addTotals(total, totalMeasure);
    }
  }

  @Override
  protected NodeFactoryBase createFactory()
  {
    return createNodeFactory();
  }

  @Override
  public ViewHolder getView()
  {
    return getTree();
  }
}
