/*
 * Shows a call tree analysis: a subclass-built titled panel sits above the tree, a toolbar sits
 * below it, and most data, rendering and menu choices come from the current Analysis.
 * setRootAndAnalysis installs a new analysis and root. refresh then runs the root's call tree
 * through a CallTreeProcessor when a sub-tree action exists, and showTree applies the toolbar's
 * class filter before handing the tree to the superclass. initialize creates the tree panel before
 * the superclass initialization and the toolbar after it. copyFrom and buildNode move state
 * between views and child analyses. getAllocationOptions, resolveAllocation and
 * createAnalysisBuilder give subclasses what they need to compute their own analysis results.
 */
package com.zendeno.frontend.backtrace.view;

import com.welneria.framework.gui.panel.PanelLayout;
import com.welneria.framework.gui.panel.PanelOptions;
import com.welneria.framework.gui.popup.FloatingLabel;
import com.welneria.framework.gui.renderer.NodeRenderer;
import com.welneria.framework.gui.renderer.RendererContext;
import com.zendeno.backend.ProbeType;
import com.zendeno.backend.request.DataRequest;
import com.zendeno.backend.request.tree.TreeDataRequest;
import com.zendeno.core.calltree.CallTreeBase;
import com.zendeno.core.calltree.CallTreeProcessor;
import com.zendeno.core.calltree.ClassFilterHelper;
import com.zendeno.core.calltree.FilterFactory;
import com.zendeno.core.calltree.PayloadFilter;
import com.zendeno.core.calltree.TreeMode;
import com.zendeno.core.calltree.TreeRequestBuilder;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.config.commands.AllocationUpdate;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.config.profiling.MergeConfig;
import com.zendeno.core.config.profiling.ProfilingMode;
import com.zendeno.core.config.profiling.ThreadStateSelection;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.core.config.profiling.analysis.TreeOptions;
import com.zendeno.core.config.profiling.analysis.UpdateMode;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.events.ModeResolver;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.AnalysisMode;
import com.zendeno.frontend.display.base.Callback;
import com.zendeno.frontend.display.base.ExecutionSite;
import com.zendeno.frontend.display.base.NodeSettings;
import com.zendeno.frontend.display.base.ParameterEntry;
import com.zendeno.frontend.display.base.SelectionTarget;
import com.zendeno.frontend.display.base.Toolbar;
import com.zendeno.frontend.display.base.sorting.SelectionFilter;
import com.zendeno.frontend.display.base.sorting.SelectionMode;
import com.zendeno.frontend.tree.legend.ColumnModel;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.monitor.settings.AbstractSettingsDialog;
import com.zendeno.frontend.monitor.settings.ValueSelector;
import com.zendeno.frontend.views.AnalysisViewHolder;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.actions3.ActionSettings;
import com.zendeno.frontend.actions3.AllocationsView;
import com.zendeno.frontend.views.calltree.analysis.model.Analysis;
import com.zendeno.frontend.views.calltree.analysis.model.AnalysisControls;
import com.zendeno.frontend.views.calltree.analysis.model.CustomFilterAnalysis;
import com.zendeno.frontend.actions3.NodeModel;
import com.zendeno.frontend.actions3.TimeBasedNode;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.views.calltree.base.CallTreeView;
import com.zendeno.frontend.calltree2.HotSpotType;
import com.zendeno.frontend.calltree2.NodeEntry;
import com.zendeno.frontend.calltree2.PayloadNode;
import com.zendeno.frontend.calltree2.RemovedNodesPanel;
import com.zendeno.frontend.calltree2.ResetRootPanel;
import com.zendeno.frontend.calltree2.ThreadTreeBuilder;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.views.calltree.base.TreeModelFactory;
import com.zendeno.frontend.views.calltree.base.TreeModelFactoryBase;
import com.zendeno.frontend.tree.action.RemoveSubTreeAction;
import com.zendeno.frontend.views.calltree.details.NodeDetails;
import com.zendeno.frontend.views.calltree.hotspots.HotSpotNodeRenderer;
import com.zendeno.frontend.views.calltree.hotspots.HotSpotRenderer;
import com.zendeno.frontend.threadtree.ThreadStatusSource;
import com.zendeno.frontend.views.common.SizeAware;
import com.zendeno.frontend.allocation.SizeAllocationModel;
import com.zendeno.frontend.views.common.selection.SelectionAware;
import com.zendeno.frontend.views.filters.CustomFilterSet;
import com.zendeno.frontend.calltree.view.CallSiteTreePanel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Base view for call tree analyses. The analysis header is shown above the tree and the toolbar below it.
 */
public abstract class AnalysisView<R extends CallTreeBase, D extends TitledNodePanel<R>> extends CallTreeView implements PayloadFilter.Provider, Callback,
  ThreadStatusSource, ContentElement, SelectionAware, SizeAware
{
  /**
   * getKey returns this one key for every instance of every subclass.
   */
  private static final String ANALYSES_KEY = "zendeno.callTree.analyses";

  /**
   * Assigned once in initialize from createTreeView. addComponents places it north of the tree,
   * and setRootAndAnalysis, copyFrom, addFilters and configureModel all call into it.
   */
  private D treeView;

  /**
   * Replaced by setRootAndAnalysis. Most methods dereference it with no null check; only
   * getDataNavigator and getMeasureType test it for null.
   */
  private Analysis analysis;

  /**
   * Set only by setRootAndAnalysis. getRootFrame passes it to getRootTree to get the call tree
   * that refresh shows.
   */
  private R rootNode;
  /**
   * Created in initialize by the analysis. applyClassFilter, isPayloadMode and createStackOptions
   * read its filter mode and text.
   */
  private Toolbar toolbar;
  /**
   * Created lazily by getDataNavigator and reused after that; onHide disposes it when it exists.
   */
  private ValueSelector filterPanel;
  /**
   * Created in initAnalysisState. onShow and onHide refresh it, configureModel places its
   * component, and decorateMenu reads its active flag.
   */
  private AnalysisControls analysisState;
  /**
   * Passed unchanged to the analysis whenever setNodes builds child nodes.
   */
  private NodeModel analysisMode;
  /**
   * Holds the last title passed to setTitle so getSavedTitle can return it.
   */
  private String savedTitle;
  /**
   * Set by copyFrom to the source view's analysis; setRootAndAnalysis resets it to null.
   */
  private Analysis previousAnalysis;

  public AnalysisView(ViewContext context, Analysis analysis, NodeModel analysisMode) {
    super(context);
    this.analysis = analysis;
    this.analysisMode = analysisMode;
  }

  /**
   * Called once from initialize, before the superclass initialization runs; subclasses return the
   * header panel that shows the analysis details.
   */
  protected abstract D createTreeView();

  @Override
  public String getKey() {
    return ANALYSES_KEY;
  }

  public NodeModel getAnalysisMode() {
    return analysisMode;
  }

  @Override
  public AnalysisControls getButtonPanel() {
    return analysisState;
  }

  public Analysis getPreviousAnalysis() {
    return previousAnalysis;
  }

  @Override
  public DataRequest<?> createDataRequest() {
    // The request scope comes from the superclass, and the update flag is false unless a subclass
    // overrides updateActionsEnabled.
    return analysis.createDataRequest(getRequestScope(), updateActionsEnabled());
  }

  @Override
  public CallTreeNode createRootNode(CallTreeNode2 root, ThreadTreeModel model) {
    return analysis.createRootNode(root, model, updateActionsEnabled());
  }

  /**
   * Used through createTreeContainer. Allocation hot spot analyses get a SizeAllocationModel;
   * every other analysis gets the factory's default model.
   */
  protected TreeModelFactory createNodeFactory() {
    return new TreeModelFactory(this) {
      @Override
      protected ThreadTreeModel createModel() {
        if (analysis.getHotSpotType() == HotSpotType.ALLOCATIONS)
          return new SizeAllocationModel(AnalysisView.this);
        else
          return super.createModel();
      }
    };
  }

  @Override
  public boolean isAggregatedView() {
    return false;
  }

  @Override
  public TreeCellRenderer createCellRenderer() {
    // isAggregatedView is false in this class, so the renderer comes from the analysis unless a
    // subclass switches to the aggregated hot spot mode.
    if (isAggregatedView()) {
      return new HotSpotRenderer(this);
    }
    else {
      return analysis.createCellRenderer(this);
    }
  }

  @Override
  public boolean isSkipped(String methodName) {
    return false;
  }

  @Override
  public ValueSelector getDataNavigator() {
    // Created only for time views with an analysis set, so other views get null. Once created, the
    // same instance is returned, and getFilterView reuses it.
    if (filterPanel == null && isTimeView() && analysis != null) {
      filterPanel = analysis.createDataNavigator((MainWindow)getFrame(), updateActionsEnabled());
    }
    return filterPanel;
  }

  @Override
  protected MergeConfig getTreeDataSettings() {
    return analysis.getMergeConfig();
  }

  /**
   * False here. The value is forwarded to the analysis when it creates the data request, the root
   * node and the data navigator.
   */
  protected boolean updateActionsEnabled() {
    return false;
  }

  /**
   * Installs a new analysis and root and redraws the tree. The analysis field is assigned before
   * refresh because refresh and showTree read it. refresh receives the negation of firstLoad: on a
   * first load refresh(false) keeps the sub-tree selection, and on later loads refresh(true)
   * clears it.
   */
  public void setRootAndAnalysis(R rootAndParent, Analysis newAnalysis, boolean firstLoad) {
    if (isAggregatedView()) {
      // Aggregated views replace the whole filter list with the new analysis's aggregated entries,
      // so no entries from the previous analysis remain.
      List filterList = getDataModel().getModel().getFilterEntries();
      filterList.clear();
      filterList.addAll(newAnalysis.getAggregatedEntries());
    }

    analysis = newAnalysis;
    previousAnalysis = null;
    rootNode = rootAndParent;
    treeView.setAnalysis(newAnalysis, rootAndParent, firstLoad);
    treeView.setRoot(rootAndParent);

    // With empty filter text, applyClassFilter returns the tree unchanged, so a class filter typed
    // for the old analysis is not applied to the new one.
    getToolbar().setFilterText("");
    refresh(!firstLoad);
    showDataNavigator(getDataNavigator());
  }

  /**
   * Rebuilds the displayed tree from the current root. A true argument clears the sub-tree
   * action's selection first.
   */
  public void refresh(boolean firstLoad) {
    CallTreeNode2 tree = getRootFrame();
    RemoveSubTreeAction filter = getSubTreeAction();
    // With no sub-tree action, the root call tree is shown without thread state processing.
    if (filter != null) {
      if (firstLoad) {
        filter.clearSelection();
      }
      this.treeView.setSelectedThreads(filter.getSelectedThreads());

      ThreadStateSelection filterThreadStates = filter.getThreadStateSelection();
      boolean pendingSelectionActive = analysis.isPendingSelectionActive();
      CallTreeProcessor processor = new CallTreeProcessor(getCallSiteHost(), getMeasureType(), isRootless());
      // With no pending selection and no data in the analysis, both flags are true. With a pending
      // selection active, both are false. With no pending selection but existing data, only the
      // last flag is true.
      tree = processor.process(tree, filterThreadStates, !pendingSelectionActive && !analysis.hasData(),  !pendingSelectionActive);
    }

    // Labels are updated before the tree is shown.
    treeView.updateLabels();
    showTree(tree, firstLoad, null);
  }

  protected boolean isRootless() {
    return false;
  }

  @Override
  public synchronized void showTree(CallTreeNode2 frame, boolean firstLoad, List<FrameLocation> path) {
    // The class filter always runs before the superclass builds the tree. Aggregated views then
    // also refresh their header with the hot spot label.
    CallTreeNode2 newFrame = applyClassFilter(frame, TreeMode.DEFAULT);
    super.showTree(newFrame, firstLoad, path);
    if (isAggregatedView()) {
      getTreeViewHeader().setHeaderValue(getHeaderText());
      repaintHeader();
    }
  }

  /**
   * Filters only in CLASSES mode with non-empty filter text; otherwise the frame comes back
   * untouched. The current mode is the analysis's view filter only if that filter is a
   * ModeResolver, otherwise null. The instrumentation flag is true only when the connection's
   * profiling mode is INSTRUMENTATION.
   */
  private CallTreeNode2 applyClassFilter(CallTreeNode2 frame, TreeMode defaultMode) {
    if (toolbar.getFilterOptions().getMode() == AnalysisMode.CLASSES) {
      String className = toolbar.getFilterText();
      if (className != null && !className.isEmpty()) {
        ModeResolver targetMode = new ModeResolver(className, toolbar.getFilterOptions());
        ModeResolver currentMode = analysis.getViewFilter() instanceof ModeResolver ? (ModeResolver)analysis.getViewFilter() : null;
        boolean instrumentationOn = ((MainWindow)getFrame()).getConnection().getProfilingMode() == ProfilingMode.INSTRUMENTATION;
        frame = ClassFilterHelper.apply(frame, getCallSiteHost(), instrumentationOn, getCallSiteHost().getClassRegistry(),
                ((MainWindow)getFrame()).getSessionConf().getViewSettings().getFilterSettings(), currentMode, targetMode,
                defaultMode, scrollToPendingSelection(), isFilterEnabled());
      }
    }
    return frame;
  }

  /**
   * False here. It drives scrollToPendingSelection, usesAsyncDetails and hasTimeUnits.
   */
  public boolean isFilterEnabled() {
    return false;
  }

  /**
   * True only when filtering is disabled and the analysis has a pending selection.
   */
  private boolean scrollToPendingSelection() {
    return !isFilterEnabled() && analysis.isPendingSelectionActive();
  }

  @Override
  public void onStructureChanged() {
    super.onStructureChanged();

    // Passes false, so a structure change keeps the sub-tree selection.
    refresh(false);
  }

  @Override
  protected boolean isTreeEmpty() {
    return true;
  }

  @Override
  protected void initialize() {
    // The tree panel exists before super.initialize() runs, while toolbar is still null during
    // that call because it is assigned only afterwards.
    treeView = createTreeView();
    super.initialize();
    toolbar = analysis.createToolbar(this);
  }

  protected D getTreeView() {
    return treeView;
  }

  @Override
  protected void addComponents() {
    super.addComponents();

    JPanel panel = getContentPanel();
    // The tree panel is added with the "North" constraint and the toolbar with "South", then
    // layoutContent lays out the content panel.
    panel.add(treeView, "North");
    panel.add(toolbar, "South");

    layoutContent();
  }

  @Override
  protected void registerToolbar() {
    super.registerToolbar();
    // This view implements Callback; its onUpdate leads to refresh(false).
    getToolbar().addCallback(this);
  }

  @Override
  public Toolbar<?> getToolbar() {
    return toolbar;
  }

  @Override
  protected synchronized int fetchNodeData(CallTreeNode parent, int startIndex, int count) {
    return -1;
  }

  @Override
  protected boolean isExpandableNode(DefaultMutableTreeNode nodeToExpand) {
    return false;
  }

  @Override
  public void onShow() {
    super.onShow();
    // Each time the view is shown, the default selection filter is applied and the analysis
    // controls are refreshed.
    applySort(new SelectionFilter(SelectionMode.DEFAULT));
    analysisState.updateState();
  }

  @Override
  protected boolean supportsHistoryReset() {
    return false;
  }

  @Override
  public void onHide() {
    // The controls are updated and toolbar updates stopped before the superclass hides the view.
    // The navigator is disposed only if getDataNavigator created one.
    analysisState.updateState();
    toolbar.stopUpdates();
    if (filterPanel != null) {
      filterPanel.dispose();
    }
    super.onHide();
  }

  @Override
  protected void addFilters(List<ParameterEntry> filterList) {
    // Parameters are appended in this order: the superclass's, the analysis's, the reset root, the
    // removed nodes, the view filter expression, and finally the tree panel's.
    super.addFilters(filterList);
    analysis.addParameters(filterList);
    ResetRootPanel.addRootParameter(filterList, analysis.getResetRoot(), getCallSiteHost());
    RemovedNodesPanel.addParameter(filterList, analysis.getRemovedNodes());
    
    String filter = analysis.getViewFilter().getExpression();
    // The view filter line is added only when its expression is non-null and non-empty.
    if (filter != null && !filter.isEmpty()) {
      filterList.add(new ParameterEntry(FrontendMessages.getMessage("view.filter.parameter.label"), "viewFilter", filter));
    }
    treeView.addParameters(filterList);
  }

  @Override
  public void setDataVersion(long data) {
    // Only time-based analyses forward the new data version; for any other analysis the call has
    // no effect.
    if (this.analysis instanceof TimeBasedNode) {
      notifyAnalysis(data, (TimeBasedNode)analysis);
    }
  }

  /**
   * Passes the time-based analysis's thread selection, time range, aggregation level, thread
   * status, reset root and removed nodes to the host's AnalysisViewHolder. A view filter that is
   * not a ModeResolver, or is an empty one, is sent as null.
   */
  protected void notifyAnalysis(long data, TimeBasedNode tba) {
    ModeResolver parentMode = null;
    if (tba.getViewFilter() instanceof ModeResolver) {
      parentMode = (ModeResolver)tba.getViewFilter();
      if (parentMode.isEmpty()) {
        parentMode = null;
      }
    }

    getCallSiteHost().getComponent(AnalysisViewHolder.class).update(data, tba.getThreadSelection(), tba.getTimeRange(), tba.getAggregationLevel(),
            tba.getThreadStatus(), tba.getResetRoot(), tba.getRemovedNodes(), parentMode);
  }

  @Override
  public void onUpdate() {
    // Any toolbar update becomes a refresh that keeps the sub-tree selection.
    onDataChanged();
  }

  /**
   * Final, so subclasses change how the root becomes a tree by overriding getRootTree instead.
   */
  protected final CallTreeNode2 getRootFrame() {
    return getRootTree(rootNode);
  }

  /**
   * By default the tree is the root entry's own call tree; AsyncCallTreeView builds it from an
   * async result instead.
   */
  protected CallTreeNode2 getRootTree(R root) {
    return root.getCallTree();
  }

  protected R getCurrentRoot() {
    return rootNode;
  }

  @Override
  public AggregationLevel getMeasureType() {
    // When no analysis is set, the level falls back to METHOD.
    if (analysis != null)
      return analysis.getAggregationLevel();
    else
      return AggregationLevel.METHOD;
  }

  @Override
  public NodeSettings getNodeSettings(DefaultMutableTreeNode node) {
    return buildNodeSettings(node);
  }

  @Override
  protected NodeDetails getNodeDetailsView(CallTreeNode node) {
    // Builds a fresh data request on each call. Its inner request must be a TreeDataRequest or the
    // cast throws ClassCastException.
    return analysis.createNodeDetails(node, (TreeDataRequest)createDataRequest().getRequest(), this);
  }

  @Override
  public boolean isClassVisible(String className) {
    // A class is visible only if both the superclass and the analysis accept it.
    return super.isClassVisible(className) && analysis.isClassVisible(className);
  }

  @Override
  public void resetTreeCache() {
    getSubTreeAction().resetCache();
  }

  @Override
  public boolean hasData() {
    return analysis.hasData();
  }

  @Override
  public boolean isUsedPayload(String lineVal) {
    // Outside payload mode every payload counts as used.
    if (isPayloadMode()) {
      return analysis.isPayloadUsed(lineVal);
    } else {
      return true;
    }
  }

  @Override
  protected CallTreeNode2 prepareDataSource(CallTreeNode2 root) {
    // The payload filter runs only when the analysis enables it and the toolbar is in PAYLOAD
    // mode; otherwise the superclass prepares the tree.
    if (analysis.isPayloadFilterEnabled() && isPayloadMode()) {
      return PayloadFilter.apply(root, this, getStatusFilter());
    } else {
      return super.prepareDataSource(root);
    }
  }

  protected boolean isPayloadMode() {
    return toolbar.getFilterOptions().getMode() == AnalysisMode.PAYLOAD;
  }

  public Analysis getAnalysis() {
    return analysis;
  }

  /**
   * The aggregation level always comes from the analysis through getMeasureType, so this setter
   * changes nothing here.
   */
  @Override
  public void setAggregation(AggregationLevel measureType) {

  }

  @Override
  protected String getHeaderLabel() {
    return analysis.getHeaderLabel();
  }

  @Override
  protected boolean usesAsyncDetails() {
    // True here, because isFilterEnabled is false unless overridden.
    return !isFilterEnabled();
  }

  @Override
  public StatisticsUnit getSortMode() {
    return analysis.getValueKind();
  }

  @Override
  public CallTreeContext getTreeSettings() {
    return analysis.getCallTreeContext();
  }

  @Override
  protected SelectionFilter getDefaultSort() {
    return analysis.getDefaultSort();
  }

  @Override
  protected String getHeaderText() {
    return getAnalysis().getHotSpotType().getLabel();
  }

  @Override
  public String getSummary() {
    return analysis.getSummary();
  }

  @Override
  protected AnalysisView getAnalysisView() {
    return this;
  }

  @Override
  public ThreadStatus2 getStatusFilter() {
    // Only time-based analyses have a thread status; for every other analysis this throws
    // UnsupportedOperationException.
    if (analysis instanceof TimeBasedNode) {
      return ((TimeBasedNode)analysis).getThreadStatus();
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isSortable() {
    return true;
  }

  @Override
  public void onDataChanged() {
    refresh(false);
  }

  @Override
  protected void initAnalysisState() {
    super.initAnalysisState();
    // Fresh controls are made inactive if they start active, so decorateMenu adds the menu item
    // that activates them.
    analysisState = new AnalysisControls(this);
    if (this.analysisState.isActive()) {
      analysisState.setActive(false);
    }
  }

  @Override
  protected void setTitle(String title) {
    // Saved before the superclass applies the title, so getSavedTitle returns the value even while
    // the superclass call is running.
    savedTitle = title;
    super.setTitle(title);
  }

  @Override
  protected String getSavedTitle() {
    return savedTitle;
  }

  @Override
  public boolean hasLeftPanel() {
    // The left panel exists only for time-based analyses.
    return analysis instanceof TimeBasedNode;
  }

  @Override
  protected ColumnModel createTreeModel() {
    return new NodeActionsPanel(this);
  }

  @Override
  public boolean isMultiSelect() {
    return analysis.isMultiSelect();
  }

  @Override
  protected void prepareModel(ThreadTreeModel model, NodeEntry entry) {
    // The entry is ignored; only the analysis sets up the model.
    analysis.initTreeModel(model);
  }

  @Override
  protected synchronized void updateTree(ThreadTreeBuilder builder, CallTreeNode2 frame, boolean firstLoad, List<FrameLocation> path) {
    // The toolbar is attached to the analysis before each tree update, so the analysis always
    // works with this view's current toolbar.
    this.analysis.attachToolbar(getToolbar());
    super.updateTree(builder, frame, firstLoad, path);
  }

  @Override
  public boolean isThreadSelectionEnabled() {
    return analysis.isThreadSelectable();
  }

  @Override
  public boolean isThreadStatusSelectionEnabled() {
    return analysis.isThreadSelectable();
  }

  @Override
  public boolean isNavigable() {
    return analysis.isNavigable();
  }

  /**
   * Takes over another view's analysis as the previous one, its tree panel settings and its class
   * filter, then restores the path. It refreshes with true, which clears the sub-tree selection.
   * Here oldA is this view's toolbar and newA is the source view's toolbar.
   */
  public void copyFrom(List<FrameLocation> path, AnalysisView from) {
    previousAnalysis = from.getAnalysis();
    treeView.copySettings(from.getTreeView());

    Toolbar oldA = getToolbar();
    Toolbar newA = from.getToolbar();
    String currentFilter = newA.getFilterText();

    // The mode is forced to CLASSES. The source's filter options are copied only when its text is
    // non-empty, but the text itself is copied even when it is null or empty.
    oldA.setMode(AnalysisMode.CLASSES);

    if (currentFilter != null && !currentFilter.isEmpty()) {
      oldA.setFilterOptions(newA.getFilterOptions());
    }

    oldA.setFilterText(currentFilter);
    restorePath(path);

    refresh(true);

    // Compares the two status filters by reference. When they differ, the hint is shown about 300
    // ms later: the sleep runs on a worker thread, and done() shows the label on the Swing event
    // thread.
    if (getStatusFilter() != from.getStatusFilter()) {
      // show the hint after a short delay
      new SwingWorker<Object, Object>() {
        @Override
        protected Object doInBackground() throws Exception {
          Thread.sleep(300);
          return null;
        }

        @Override
        protected void done() {
          FloatingLabel.show(FrontendMessages.getHtml("analysis.different.times.due.to.thread.states",
                  "Times are different from the call tree analysis<br/>because <b>All thread states</b> are displayed"),
                  getTreeView().getHeaderComponent());
        }
      }.execute();
    }
  }

  @Override
  protected ProbeType getNodeFilter(PayloadNode node) {
    return analysis.getProbeType(node);
  }

  @Override
  public String getNodeDescription() {
    return analysis.getNodeDescription();
  }

  /**
   * Creates a child analysis for a node. For example, keys [a, b] with a path [p] become [a, b, p]
   * when the settings include the path and the node is a CallTreeNode; otherwise only [a, b] are
   * used. Detached settings create a standalone analysis, while other settings create one bound to
   * this view.
   */
  @Override
  public Analysis buildNode(DefaultMutableTreeNode node, List<FrameLocation> path, ActionSettings settings) {
    List firstKeys = analysis.getPathKeys(node);
    List keysToUse;
    if (settings.includesPath() && node instanceof CallTreeNode) {
      keysToUse = new ArrayList<>();
      keysToUse.addAll(firstKeys);
      keysToUse.addAll(path);
    } else {
      keysToUse = firstKeys;
    }
    if (settings.isDetached()) {
      return analysis.createAnalysis(node, keysToUse, settings);
    }
    return analysis.createAnalysisFor(node, keysToUse, this, settings);
  }

  @Override
  public void setNodes(List<NodeModel> nodes) {
    // The recursion flag is true unless a subclass overrides isRecursive.
    analysis.addChildNodes(nodes, this, analysisMode, isRecursive());
  }

  protected boolean isRecursive() {
    return true;
  }

  /**
   * Starts from the allocations view's options, bounds them by the analysis's allocation class
   * name and filter options, and enables them.
   */
  protected TreeOptions getAllocationOptions(AllocationsView allocationsView) {
    TreeOptions childOptions = allocationsView.createTreeOptions();
    childOptions.setClassFilter(this.getAllocationBounds());
    childOptions.setEnabled(true);
    return childOptions;
  }

  protected CallTreeNode2 resolveAllocation(AllocationsView allocationsView, TreeOptions childOptions) {
    // With UpdateMode.NONE, the tree is fetched by sending an ALLOCATION_UPDATE command, and a
    // null reply yields null. Any other mode reuses the allocations view's current tree. Callers
    // return no result when this is null.
    if (childOptions.getUpdateMode() == UpdateMode.NONE) {
      AllocationUpdate currentTree = ((MainWindow)getFrame()).getConnection().sendCommand(CommandType.ALLOCATION_UPDATE, childOptions,
              AllocationUpdate.class);
      if (currentTree != null) {
        return currentTree.getTree();
      } else {
        return null;
      }
    } else {
      return allocationsView.getAllocationTree();
    }
  }

  private ModeResolver getAllocationBounds() {
    return new ModeResolver(analysis.getAllocationClassName(), analysis.getAllocationFilterOptions());
  }

  @Override
  protected void configureModel(PanelOptions model) {
    super.configureModel(model);
    // The controls component goes on the right before the tree panel adds its own options.
    model.add(analysisState.getComponent(), PanelOptions.RIGHT);
    treeView.configure(model);
  }

  @Override
  protected void decorateMenu(PanelLayout menuModel) {
    super.decorateMenu(menuModel);
    menuModel.addActions(getAnalysis().getActions(), PanelLayout.VIEW_GROUP);
    menuModel.addSeparator(PanelLayout.VIEW_GROUP);
    // The activation item is offered only while the analysis controls are inactive.
    if (!analysisState.isActive()) {
      menuModel.addAction(analysisState.createMenuItem(true), PanelLayout.EXTRA_GROUP);
    }
  }


  /**
   * Returns null unless the toolbar is in CLASSES mode with non-empty text. The returned factory
   * reuses applyClassFilter and ignores the async tree and split recursion arguments.
   */
  private FilterFactory createStackOptions() {
    if (toolbar.getFilterOptions().getMode() == AnalysisMode.CLASSES) {
      String className = toolbar.getFilterText();
      if (className != null && !className.isEmpty()) {
        return (frame, defaultMode, asyncTree, splitRecursive) -> applyClassFilter(frame, defaultMode);
      }
    }
    return null;
  }

  protected TreeRequestBuilder createAnalysisBuilder() {
    final TreeRequestBuilder builder = new TreeRequestBuilder(getCallSiteHost(), createStackOptions());
    RemoveSubTreeAction filter = getSubTreeAction();
    // Thread states come from the sub-tree action when one exists; otherwise the builder keeps its
    // default.
    if (filter != null) {
      builder.setThreadStates(filter.getThreadStateSelection());
    }
    return builder;
  }

  public boolean isCompact() {
    return analysis.isCompact();
  }

  public boolean hasTimeUnits() {
    return !isFilterEnabled();
  }

  public boolean isAllowSort() {
    return true;
  }

  public boolean isAllowResize() {
    return true;
  }

  @Override
  protected boolean isHidingSupported() {
    return isAggregatedView();
  }

  @Override
  public boolean supportsFiltering() {
    return !isAggregatedView();
  }

  @Override
  public NodeRenderer getNodeRenderer(RendererContext context, TreeCellRenderer r) {
    if (isAggregatedView())
      return new HotSpotNodeRenderer(this, context, r);
    else
      return super.getNodeRenderer(context, r);
  }

  @Override
  public String getMenuTitle() {
    if (this.isAggregatedView())
      return FrontendMessages.getMessage("hot.spots.menu");
    else
      return super.getMenuTitle();
  }

  @Override
  protected boolean hasAverageColumn() {
    if (isAggregatedView())
      return getAnalysis().getHotSpotType() == HotSpotType.TIMES;
    else
      return super.hasAverageColumn();
  }

  @Override
  protected String getAverageColumnTitle() {
    if (isAggregatedView())
      return FrontendMessages.getMessage("average.time.column");
    else
      return super.getAverageColumnTitle();
  }
  
  @Override
  protected boolean supportsLegend() {
    return isAggregatedView();
  }

  @Override
  protected CallTreeView.NodeComparator createNodeSorter() {
    if (isAggregatedView())
      return new CallTreeView.NodeComparator();
    else
      return super.createNodeSorter();
  }

  @Override
  protected CustomFilterSet getCustomFilterSet() {
    if (analysis instanceof CustomFilterAnalysis) {
      return ((CustomFilterAnalysis)analysis).getCustomFilterSet();
    } else {
      return super.getCustomFilterSet();
    }
  }

  @Override
  public void setPendingSelection(SelectionTarget target, TreePath initialPath) {
    // The initial path is not used; the target is forwarded with a null path.
    getSelectionHandler().selectTarget(target, null);
  }

  @Override
  public void navigateToExecutionSite(ExecutionSite executionSite, TreePath path) {
    getSelectionHandler().navigateTo(executionSite, path);
  }

  private CallSiteTreePanel getSelectionHandler() {
    // The handler is looked up in the host's views on every call.
    return getCallSiteHost().getViews().getView(CallSiteTreePanel.class);
  }

  /**
   * Returns the tree root itself when it has no children.
   */
  public CallTreeNode2 getFirstChild() {
    CallTreeNode2 root = getDataModel().getModel().getTreeRoot();
    if (root.getChildCount() > 0) {
      return root.getChild(0);
    } else {
      return root;
    }
  }

  @Override
  protected TreeModelFactoryBase createTreeContainer() {
    return createNodeFactory();
  }

  @Override
  public AbstractSettingsDialog getFilterView() {
    return getDataNavigator();
  }

}
