/*
 * Shows a call tree analysis as a panel with an options subview above and a filter toolbar below,
 * and delegates most answers (renderers, stats nodes, parameters, menu items, detail panels) to
 * the current analysis item. setAnalysis stores a root holder and an analysis, resets the filter
 * text and reloads. reloadWith gets the node through extractNode, cuts out subtrees the user
 * removed, and passes the node to loadNodes, which applies the toolbar's class filter before the
 * superclass builds the tree. The tree and toolbar are created in buildComponents and the action
 * menu in preBuild, so later methods that use them need those steps to have run first.
 * isHotSpotMode is false here, so every hot-spot branch takes effect only in a subclass that
 * overrides it.
 */
package com.zendeno.frontend.async.hotspots;

import com.zendeno.settings.Probe2;
import com.zendeno.view.settings.ScaledViewSettings;
import com.zendeno.view.settings.scale.ViewScale;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.snapshot.NodeTreeResponse;
import com.zendeno.core.snapshot.ObjectSizeData;
import com.zendeno.core.calltree.request.ProfileFilters;
import com.zendeno.core.calltree.request.TrackingSet;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.protocol.settings.allocation.AllocationMode;
import com.zendeno.core.alloctree.LimitedAllocTreeRequest;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ViewFilter;
import com.zendeno.core.tree.CallTreeFilter;
import com.zendeno.core.tree.CallTreeFilter2;
import com.zendeno.core.tree.NodeHolder;
import com.zendeno.core.tree.NodeMapper;
import com.zendeno.core.analysis.NodeTransformer;
import com.zendeno.core.tree.PayloadFilter;
import com.zendeno.core.tree.ProfileTreeBuilder;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings3.ConfigurableViewPanel;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.ExecutionSiteLink;
import com.zendeno.frontend.d.display.Executable;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.frontend.d.display.ViewFilterType;
import com.zendeno.frontend.ui.display.ViewSupport;
import com.zendeno.frontend.d.display.CallSiteNode;
import com.zendeno.frontend.d.display.DetailProvider;
import com.zendeno.frontend.calltree.legend.NodeContextMenu;
import com.zendeno.frontend.d.b.thread.ThreadSelection;
import com.zendeno.frontend.ui.display.threads.ThreadSelectionMode;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.allocation2.RecordingFlags;
import com.zendeno.frontend.allocation3.SizeAllocationModel;
import com.zendeno.frontend.allocation4.AllocationTreeProvider;
import com.zendeno.frontend.callsites.CallSiteTreeView;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.callstack.nodes.ViewStatusProvider;
import com.zendeno.frontend.views.calltree.hotspots.HotSpotLegend;
import com.zendeno.frontend.views.calltree.hotspots.HotSpotTreeRenderer;
import com.zendeno.frontend.ui.stats.AbstractStatsNode;
import com.zendeno.frontend.calltree2.ThreadTreeView;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.calltree2.ThreadTreeBuilder;
import com.zendeno.frontend.calltree2.ThreadTreePanel;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.CallTreeActionBinder;
import com.zendeno.frontend.views.calltree.tree.CallTreeView;
import com.zendeno.frontend.views.calltree.tree.CallTreeParameters;
import com.zendeno.frontend.calltree2.HotSpotType;
import com.zendeno.frontend.calltree2.PayloadTreeNode;
import com.zendeno.frontend.calltree2.RemovalDisplayPanel;
import com.zendeno.frontend.calltree.actions.RemoveSubTreeAction;
import com.zendeno.frontend.analysis.views.TreeNodeItem;
import com.zendeno.frontend.analysis.views.ActionMenu;
import com.zendeno.frontend.analysis.views.NodeAction;
import com.zendeno.frontend.analysis.views.ActionContext;
import com.zendeno.frontend.analysis.views.AllocationsView;
import com.zendeno.frontend.views.calltree.analyses.model.ProbeAnalysis;
import com.zendeno.frontend.analysis.views.TimesNode;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.welneria.framework.gui.renderer.CellRendererHolder;
import com.welneria.framework.gui.renderer.RendererSource;
import com.welneria.framework.gui.tooltip.BalloonTooltip;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public abstract class AbstractCallTreeView<R extends NodeHolder, D extends BacktraceSubview<R>> extends CallTreeContext
    implements PayloadFilter.UsedPayloadPredicate, Executable, ViewStatusProvider, BacktraceDataSource, AllocationTreeProvider,
    RecordingFlags {
  /**
   * Key handed out by getAnalysesKey; every instance of this view returns the same value.
   */
  private static final String ANALYSES_KEY = "zendeno.callTree.analyses";
  /**
   * Options subview from createTree; it is null until buildComponents runs.
   */
  private D tree;
  /**
   * Current analysis: set by the constructor, replaced by setAnalysis, and consulted by most
   * overrides.
   */
  private TreeNodeItem analysis;
  /**
   * Root holder set by setAnalysis; getCurrentCallTree turns it into a node through extractNode.
   */
  private R root;
  /**
   * Filter panel built by the analysis in buildComponents; applyClassFilter, isPayloadFilter and
   * createCallbackFilter read its selected filter and text.
   */
  private ViewFilterPanel toolbar;
  /**
   * Analysis of the view that copyFrom copied from; setAnalysis sets it back to null.
   */
  private TreeNodeItem previousAnalysis;
  /**
   * Created in preBuild and reset on each activation and deactivation.
   */
  private ActionMenu actions;
  private NodeAction dataSource;
  /**
   * Cached by setTitle so getTitle can return the last title set.
   */
  private String title;

  /**
   * Only stores the analysis and backtrace source; components are built later, so tree, toolbar
   * and actions are still null here.
   */
  public AbstractCallTreeView(AbstractSection section, TreeNodeItem analysis, NodeAction backtraceSource) {
    super(section);
    this.analysis = analysis;
    this.dataSource = backtraceSource;
  }

  /**
   * Called once from buildComponents, before super.buildComponents, so the subview exists for the
   * rest of the build.
   */
  protected abstract D createTree();

  @Override
  public String getAnalysesKey() {
    return ANALYSES_KEY;
  }

  public NodeAction getBacktraceSource() {
    return dataSource;
  }

  @Override
  public ActionMenu getActionMenu() {
    return actions;
  }

  public TreeNodeItem getPreviousAnalysis() {
    return previousAnalysis;
  }

  @Override
  public ScaledViewSettings<?> getScaledSettings() {
    // Builds new settings from the analysis on each call; createStatsNode calls this again for
    // every stats node it makes.
    return analysis.createViewSettings(getNodeModel(), isCallTreeOnly());
  }

  @Override
  public CallTreeNode createNode(CallTreeNode2 node, ThreadTreeModel model) {
    return analysis.createTreeNode(node, model, isCallTreeOnly());
  }

  /**
   * When the analysis summary is ALLOCATIONS the tree uses a SizeAllocationModel bound to this
   * view; otherwise it uses the binder's default model. createTreePanel returns this binder.
   */
  protected CallTreeActionBinder createRootNodeFactory() {
    return new CallTreeActionBinder(this) {
      @Override
      protected ThreadTreeModel createModel() {
        if (analysis.createSummary() == HotSpotType.ALLOCATIONS) {
          return new SizeAllocationModel(AbstractCallTreeView.this);
        } else {
          return super.createModel();
        }
      }
    };
  }

  @Override
  public boolean isHotSpotMode() {
    return false;
  }

  /**
   * In hot-spot mode the legend renders cells; otherwise the analysis supplies the renderer.
   */
  @Override
  public TreeCellRenderer createRenderer() {
    if (isHotSpotMode()) {
      return new HotSpotLegend(this);
    }
    else {
      return analysis.createCellRenderer((CallTreeContext)this);
    }
  }

  @Override
  public boolean shouldShowTab(String key) {
    return false;
  }

  @Override
  public ViewSupport.ViewDataSource<ConfigurableViewPanel> createDataSource() {
    // The lambda reads analysis only when the panel is requested, so it uses whatever analysis
    // setAnalysis stored last.
    return () -> analysis.createDetailPanel((FrontendContext)getOwner(), isCallTreeOnly());
  }

  @Override
  protected TrackingSet createTrackingSet() {
    return analysis.getStateHolder();
  }

  protected boolean isCallTreeOnly() {
    return false;
  }

  /**
   * The order matters: in hot-spot mode the loaded result's entry list is first replaced with the
   * new analysis's extra filters. The subview is loaded and given the root, and the filter text is
   * cleared so applyClassFilter passes the new tree through unfiltered. Reload then runs, and the
   * title is set last so getTitleText sees the new analysis.
   */
  public void setAnalysis(R root, TreeNodeItem analysis, boolean initialLoad) {
    if (isHotSpotMode()) {
      // Raw list: the result's entries are cleared and refilled in place, not replaced.
      List list = getTreeData().getResult().getEntries();
      list.clear();
      list.addAll(analysis.getExtraFilters());
    }
    this.analysis = analysis;
    previousAnalysis = null;
    this.root = root;
    tree.load(analysis, root, initialLoad);
    tree.setRoot(root);
    getToolbar().selectFilterText("");
    // On an initial load nothing is restored; on later loads the removed subtrees are restored
    // before filtering.
    reload(!initialLoad);
    setTitle(getTitleText());
  }

  /**
   * Reloads the whole tree with no root locations.
   */
  public void reload(boolean restoreFromSeparateThread) {
    reloadWith(restoreFromSeparateThread, null);
  }

  /**
   * With no RemoveSubTreeAction the current node goes to loadNodes unchanged. Otherwise the action
   * is optionally restored first, its snapshot goes to the subview, and CallTreeFilter strips the
   * removed subtrees. Example: an analysis with no children that is expandable gives clearChildren
   * true but false for the third argument. prepareView always runs before loadNodes.
   */
  public void reloadWith(boolean restoreFromSeparateThread, List<ObjectLocation> roots) {
    CallTreeNode2 node = getCurrentCallTree();
    RemoveSubTreeAction removeSubTreeAction = getRemoveSubTreeAction();
    if (removeSubTreeAction != null) {
      if (restoreFromSeparateThread) {
        removeSubTreeAction.restore();
      }

      tree.setSnapshot(removeSubTreeAction.snapshot());

      ProfileFilters filters = removeSubTreeAction.getRemovedSubTrees();
      boolean clearChildren = !analysis.hasChildren();
      // The third argument is true only when the analysis has no children and is not expandable;
      // the fourth is true whenever it has no children.
      node = new CallTreeFilter(getSessionContext(), getAggregationLevel(), isTopLevelOnly()).filter(node, filters, clearChildren && !analysis.isExpandable(), clearChildren);
    }
    tree.prepareView();

    loadNodes(node, restoreFromSeparateThread, roots);
  }

  protected boolean isTopLevelOnly() {
    return false;
  }

  @Override
  public synchronized void loadNodes(CallTreeNode2 node, boolean restoreFromSeparateThread, List<ObjectLocation> roots) {
    // The class filter runs before the superclass loads the nodes; in hot-spot mode the header
    // text and columns are refreshed after the load.
    super.loadNodes(applyClassFilter(node, NodeMapper.IDENTITY), restoreFromSeparateThread, roots);
    if (isHotSpotMode()) {
      getHeaderColumn().setHeaderValue(getHeaderText());
      updateColumns();
    }
  }

  /**
   * Returns the input node unless the toolbar filter type is CLASSES and its text is non-empty. It
   * then builds a ViewFilter from that text and mode, and reuses the analysis probe as the
   * existing filter only when the probe is itself a ViewFilter. The instrumentation flag comes
   * from the connection's recording type.
   */
  private CallTreeNode2 applyClassFilter(CallTreeNode2 inputNode, NodeMapper callback) {
    CallTreeNode2 node = inputNode;
    if (toolbar.getSelectedFilter().getType() == ViewFilterType.CLASSES) {
      String filterText = toolbar.getFilterText();
      if (filterText != null && !filterText.isEmpty()) {
        ViewFilter filterSpec = new ViewFilter(filterText, toolbar.getSelectedFilter());

        ViewFilter existingFilter = analysis.getProbe() instanceof ViewFilter ? (ViewFilter)analysis.getProbe() : null;

        node = CallTreeFilter2.attach(node, getSessionContext(), ((FrontendContext)getOwner()).getConnection().getRecordingType() == MethodCallRecordingType.INSTRUMENTATION, getSessionContext().getSessions(),
                                      ((FrontendContext)getOwner()).getSessionConf().getViewSettings().getDefaults(), existingFilter, filterSpec, callback, isSingleThreadView(), isMergedView());
      }
    }
    return node;
  }

  public boolean isMergedView() {
    return false;
  }

  /**
   * A view counts as single-thread only when it is not merged and the analysis has children.
   */
  private boolean isSingleThreadView() {
    return !isMergedView() && analysis.hasChildren();
  }

  @Override
  public void onReset() {
    super.onReset();
    reload(false);
  }

  @Override
  protected boolean isInteractive() {
    return true;
  }

  /**
   * The tree is created before super.buildComponents and the toolbar after it; the toolbar comes
   * from the analysis passed to the constructor.
   */
  @Override
  protected void buildComponents() {
    tree = createTree();
    super.buildComponents();
    toolbar = analysis.createFilterPanel(this);
  }

  protected D getTree() {
    return tree;
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();
    JPanel panel = getContentPanel();
    // Subview on top, filter toolbar at the bottom of the content panel.
    panel.add(tree, BorderLayout.NORTH);
    panel.add(toolbar, BorderLayout.SOUTH);

    applyBorder();
  }

  @Override
  protected void bindListeners() {
    super.bindListeners();

    // Registers this view for toolbar changes; the toolbar must already exist from
    // buildComponents.
    getToolbar().addChangeListener(this);
  }

  @Override
  public ViewFilterPanel<?> getToolbar() {
    return toolbar;
  }

  /**
   * Empty: children are never loaded lazily, which fits canExpand returning false.
   */
  @Override
  protected synchronized void loadChildren(CallTreeNode parent, int offset, int maxResults, Consumer<NodeTreeResponse> callback) {

  }

  @Override
  protected boolean canExpand(DefaultMutableTreeNode node) {
    return false;
  }

  /**
   * Each activation resets thread selection to all threads and resets the actions, which preBuild
   * has already created.
   */
  @Override
  public void onActivate() {
    super.onActivate();
    setThreadSelection(new ThreadSelection(ThreadSelectionMode.ALL_THREADS));
    actions.resetActions();
  }

  @Override
  protected boolean isSelectionEnabled() {
    return false;
  }

  @Override
  public void onDeactivate() {
    // Actions are reset and the filter refreshed before the superclass deactivates.
    actions.resetActions();
    toolbar.refreshFilter();
    super.onDeactivate();
  }

  /**
   * Parameters are added in this order: superclass, analysis, frames, removed methods, the probe's
   * filter text (only when non-empty, under "viewFilter"), then the subview's own.
   */
  @Override
  protected void addParameters(List<ItemDescriptor> parameters) {
    super.addParameters(parameters);
    analysis.addParameters(parameters);
    CallTreeParameters.addParameters(parameters, analysis.getAllFrames(), getSessionContext());
    RemovalDisplayPanel.addRemovedMethods(parameters, analysis.getSettings());

    String filterText = analysis.getProbe().getText();
    if (filterText != null && !filterText.isEmpty()) {
      parameters.add(new ItemDescriptor(CommonMessages.getString("view.filter.parameter.label"), "viewFilter", filterText));
    }

    tree.appendParameters(parameters);
  }

  /**
   * Only TimesNode analyses respond to a time selection; others ignore it.
   */
  @Override
  public void onTimeSelected(long timeOffset) {
    if (analysis instanceof TimesNode) {
      showTimes(timeOffset, (TimesNode)analysis);
    }
  }

  /**
   * An empty ViewFilter probe, or a probe that is not a ViewFilter, reaches CpuView as null,
   * meaning no filter.
   */
  protected void showTimes(long timeOffset, TimesNode node) {
    ViewFilter filterSpec = null;
    if (node.getProbe() instanceof ViewFilter) {
      filterSpec = (ViewFilter)node.getProbe();
      if (filterSpec.isEmpty()) {
        filterSpec = null;
      }
    }
    getSessionContext().get(CpuView.class).selectTimeRange(timeOffset, node.getThreadSelection(), node.getSelectedThreads(), node.getAggregation(), node.getThreadStatus(), node.getAllFrames(), node.getSettings(), filterSpec);
  }

  @Override
  public void execute() {
    refreshView();
  }

  /**
   * Final, but it goes through extractNode so subclasses can compute the node from the root holder
   * instead of reading it.
   */
  protected final CallTreeNode2 getCurrentCallTree() {
    return extractNode(root);
  }

  protected CallTreeNode2 extractNode(R root) {
    return root.getNode();
  }

  protected R getRoot() {
    return root;
  }

  /**
   * Falls back to METHOD aggregation while analysis is null.
   */
  @Override
  public AggregationLevel getAggregationLevel() {
    if (analysis != null) {
      return analysis.getAggregation();
    }
    else {
      return AggregationLevel.METHOD;
    }
  }

  @Override
  public DetailProvider getDetailProvider(DefaultMutableTreeNode currentNode) {
    return findDetailProvider(currentNode);
  }

  @Override
  protected AbstractStatsNode createStatsNode(CallTreeNode node) {
    return analysis.createStatsNode(node, (ViewScale)getScaledSettings().getScale(), this);
  }

  /**
   * A name is accepted only when the superclass and the analysis probe both accept it.
   */
  @Override
  public boolean acceptsName(String displayName) {
    return super.acceptsName(displayName) && analysis.checkProbe(displayName);
  }

  @Override
  public void restoreRemovedNodes() {
    getRemoveSubTreeAction().showRestoreDialog();
  }

  @Override
  public boolean usesSampleAggregation() {
    return analysis.isExpandable();
  }

  /**
   * Outside payload-filter mode every payload counts as used.
   */
  @Override
  public boolean isUsedPayload(String displayName) {
    if (isPayloadFilter()) {
      return analysis.acceptsPayload(displayName);
    }
    else {
      return true;
    }
  }

  /**
   * Used payloads are filtered only when the analysis is collapsible and the toolbar is in payload
   * mode; this path also calls getThreadStatus.
   */
  @Override
  protected CallTreeNode2 filterPayloads(CallTreeNode2 tree) {
    if (analysis.isCollapsible() && isPayloadFilter()) {
      return PayloadFilter.filterUsedPayloads(tree, this, getThreadStatus());
    }
    else {
      return super.filterPayloads(tree);
    }
  }

  protected boolean isPayloadFilter() {
    return toolbar.getSelectedFilter().getType() == ViewFilterType.PAYLOAD;
  }

  public TreeNodeItem getAnalysis() {
    return analysis;
  }

  @Override
  public void onAggregationChanged(AggregationLevel aggregation) {

  }

  @Override
  protected String getAnalysisTitle() {
    return analysis.getTitle();
  }

  @Override
  protected boolean isDetailedView() {
    return !isMergedView();
  }

  @Override
  public StatisticsUnit getStatisticsUnit() {
    return analysis.createFilter();
  }

  @Override
  public CallTreeView getCallTreeView() {
    return analysis.getParentModel();
  }

  @Override
  protected ThreadSelection getCurrentFilter() {
    return analysis.createActionTarget();
  }

  @Override
  protected String getHeaderText() {
    return getAnalysis().createSummary().getSelfLabel();
  }

  @Override
  public String getAbbreviation() {
    return analysis.getDescription();
  }

  @Override
  protected AbstractCallTreeView getSelf() {
    return this;
  }

  /**
   * Only TimesNode analyses have a thread status; for any other analysis this throws
   * UnsupportedOperationException.
   */
  @Override
  public CallTreeScope getThreadStatus() {
    if (analysis instanceof TimesNode) {
      return ((TimesNode)analysis).getThreadStatus();
    }
    else {
      throw new UnsupportedOperationException();
    }
  }

  @Override
  public boolean isObjectTrackingEnabled() {
    return true;
  }

  @Override
  public void refreshView() {
    reload(false);
  }

  /**
   * The action menu is created here, before components are built, and hidden when it has no
   * actions; populateToolBar skips its button in the same case.
   */
  @Override
  protected void preBuild() {
    super.preBuild();
    actions = new ActionMenu(this);
    if (actions.hasNoActions()) {
      actions.setVisible(false);
    }
  }
  
  @Override
  protected void setTitle(String title) {
    this.title = title;
    super.setTitle(title);
  }

  @Override
  protected String getTitle() {
    return title;
  }

  @Override
  public boolean hasDetailView() {
    return analysis instanceof TimesNode;
  }

  @Override
  protected NodeContextMenu createContextMenu() {
    return new BacktraceOptionsPanel(this);
  }

  @Override
  public boolean isDrillEnabled() {
    return analysis.allowsDrill();
  }

  @Override
  protected void prepareModel(ThreadTreeModel model, ThreadTreeBuilder treeBuilder) {
    analysis.prepare(model);
  }

  @Override
  protected synchronized void setupView(ThreadTreeView treeView, CallTreeNode2 tree, boolean restoreFromSeparateThread, List<ObjectLocation> roots) {
    analysis.decorate(getToolbar());
    super.setupView(treeView, tree, restoreFromSeparateThread, roots);
  }

  @Override
  public boolean isAllocationTrackingEnabled() {
    return analysis.isVisibleInTree();
  }

  @Override
  public boolean isGcTrackingEnabled() {
    return analysis.isVisibleInTree();
  }

  @Override
  public boolean isGroupable() {
    return analysis.isGroupable();
  }

  /**
   * Takes over another view's state: its analysis becomes previousAnalysis, the subview state is
   * copied, and the filter is forced to CLASSES with the source's text. The filter mode is copied
   * only when that text is non-empty. The reload restores removed subtrees, and a balloon tip is
   * shown when the two views' thread status differs.
   */
  public void copyFrom(List<ObjectLocation> roots, AbstractCallTreeView sourceView) {
    previousAnalysis = sourceView.getAnalysis();

    tree.copyFrom(sourceView.getTree());

    ViewFilterPanel ownToolbar = getToolbar();
    ViewFilterPanel otherToolbar = sourceView.getToolbar();
    String text = otherToolbar.getFilterText();
    ownToolbar.setViewType(ViewFilterType.CLASSES);
    if (text != null && !text.isEmpty()) {
      ownToolbar.setFilterMode(otherToolbar.getSelectedFilter());
    }
    // The text is copied even when null or empty, which clears any previous filter text.
    ownToolbar.selectFilterText(text);

    reloadWith(true, roots);

    if (getThreadStatus() != sourceView.getThreadStatus()) {
      new SwingWorker<Object, Object>() {
        @Override
        protected Object doInBackground() throws Exception {
          // A 300 ms pause on a background thread; done() then shows the balloon on the event
          // dispatch thread, after the reload.
          Thread.sleep(300);
          return null;
        }

        @Override
        protected void done() {
          BalloonTooltip.create(CommonMessages.getHtml("analysis.different.times.due.to.thread.states", "Times are different from the call tree analysis<br/>because <b>All thread states</b> are displayed"), getTree().getContentPanel());
        }
      }.execute();
    }
  }

  @Override
  protected Probe2 resolveProbe(PayloadTreeNode t) {
    return analysis.findModelFor(t);
  }

  @Override
  public String getTooltipText() {
    return analysis.getTooltip();
  }

  /**
   * Frames come from the analysis chain, with the given path appended only when the context asks
   * for it and the node is a CallTreeNode. Example: chain [a, b] and path [c] give [a, b, c].
   * Direct contexts go to withContext; the others go to withNodes with this view.
   */
  @Override
  public TreeNodeItem buildView(DefaultMutableTreeNode currentNode, List<ObjectLocation> path, ActionContext context) {
    List chain = analysis.resolveFrames(currentNode);

    List frames;
    if (context.appendsFrames() && currentNode instanceof CallTreeNode) {
      frames = new ArrayList<>();
      frames.addAll(chain);
      frames.addAll(path);
    }
    else {
      frames = chain;
    }

    if (context.isDirect()) {
      return analysis.withContext(currentNode, frames, context);
    }
    else {
      return analysis.withNodes(currentNode, frames, this, context);
    }
  }

  @Override
  public void setNodes(List<NodeAction> children) {
    // The analysis adds its menu items using this view, the backtrace source and the selectable
    // flag.
    analysis.addMenuItems(children, this, dataSource, isSelectable());
  }

  protected boolean isSelectable() {
    return true;
  }

  /**
   * Sets a filter built from the analysis label and view state, and the sampled flag, on the
   * request obtained from the allocations view.
   */
  protected LimitedAllocTreeRequest createRequest(AllocationsView allocations) {
    LimitedAllocTreeRequest request = allocations.getQuery();
    request.setFilter(createFilterSpec());
    request.setSampled(true);
    return request;
  }

  /**
   * In mode NONE the allocation tree is fetched synchronously with an ALLOCATION_UPDATE command,
   * and a null reply gives a null root. Any other mode uses the view's cached result. Callers
   * return no request when the root is null.
   */
  protected CallTreeNode2 queryAllocations(AllocationsView allocations, LimitedAllocTreeRequest request) {
    if (request.getMode() == AllocationMode.NONE) {
      ObjectSizeData result = ((FrontendContext)getOwner()).getConnection().executeSync(CommandType.ALLOCATION_UPDATE, request, ObjectSizeData.class);
      if (result != null) {
        return result.getRootNode();
      }
      return null;
    }
    else {
      return allocations.getCachedResult();
    }
  }

  private ViewFilter createFilterSpec() {
    return new ViewFilter(analysis.getLabel(), analysis.getViewState());
  }

  /**
   * The action submenu is added at medium priority, followed by the subview's menu entries.
   */
  @Override
  protected void populateMenu(MenuBuilder mb) {
    super.populateMenu(mb);
    mb.addAction(actions.createMenuIfNonEmpty(), MenuBuilder.PRIORITY_MEDIUM);
    tree.populateMenu(mb);
  }

  @Override
  protected void populateToolBar(ToolBarBuilder builder) {
    super.populateToolBar(builder);
    // Session button at low priority, then a spacer; the actions button is added only when actions
    // exist.
    builder.addPlainButton(getAnalysis().getSession(), ToolBarBuilder.PRIORITY_LOW);
    builder.appendSpacer(ToolBarBuilder.PRIORITY_LOW);
    if (!actions.hasNoActions()) {
      builder.appendButton(actions.createButton(true), ToolBarBuilder.PRIORITY_MEDIUM);
    }
  }

  /**
   * Returns null unless the class filter is active. The transformer ignores its last two arguments
   * and calls applyClassFilter with the mapper it is given, reading the toolbar at call time.
   */
  private NodeTransformer createCallbackFilter() {
    if (toolbar.getSelectedFilter().getType() == ViewFilterType.CLASSES) {
      String filterText = toolbar.getFilterText();
      if (filterText != null && !filterText.isEmpty()) {
        return (inputNode, mapper, includeKepts, stringsAsClasses) -> applyClassFilter(inputNode, mapper);
      }
    }
    return null;
  }

  /**
   * The builder applies the class filter from createCallbackFilter and, when a RemoveSubTreeAction
   * exists, its removed subtrees; subclasses use it to build allocation requests.
   */
  protected ProfileTreeBuilder createCallTreeBuilder() {
    ProfileTreeBuilder builder = new ProfileTreeBuilder(getSessionContext(), createCallbackFilter());
    RemoveSubTreeAction removeTreeAction = getRemoveSubTreeAction();
    if (removeTreeAction != null) {
      builder.withFilter(removeTreeAction.getRemovedSubTrees());
    }
    return builder;
  }

  public boolean isHeaderChecked() {
    return analysis.isFilterEnabled();
  }

  public boolean isNotMerged() {
    return !isMergedView();
  }

  public boolean isFilterEnabled() {
    return true;
  }

  public boolean isExportEnabled() {
    return true;
  }

  /**
   * The hot-spot overrides below all depend on isHotSpotMode, which is false unless a subclass
   * overrides it.
   */
  @Override
  protected boolean isHotSpotView() {
    return isHotSpotMode();
  }

  @Override
  public boolean isCallTreeView() {
    return !isHotSpotMode();
  }

  @Override
  public CellRendererHolder createRendererHolder(RendererSource source, TreeCellRenderer original) {
    if (isHotSpotMode()) {
      return new HotSpotTreeRenderer(this, source, original);
    }
    else {
      return super.createRendererHolder(source, original);
    }
  }

  @Override
  public String getMenuTitle() {
    if (isHotSpotMode()) {
      return CommonMessages.getString("hot.spots.menu");
    }
    else {
      return super.getMenuTitle();
    }
  }

  @Override
  protected boolean showsTimesColumn() {
    // In hot-spot mode the times column appears only for a TIMES summary.
    if (isHotSpotMode()) {
      return getAnalysis().createSummary() == HotSpotType.TIMES;
    }
    else {
      return super.showsTimesColumn();
    }
  }

  @Override
  protected String getAverageColumnTitle() {
    if (isHotSpotMode()) {
      return FrontendMessages.getMessage("average.time.column");
    }
    else {
      return super.getAverageColumnTitle();
    }
  }

  @Override
  protected boolean usesHotSpotColumns() {
    return isHotSpotMode();
  }

  @Override
  protected CallTreeContext.ContextOptions createContextOptions() {
    if (isHotSpotMode()) {
      return new CallTreeContext.ContextOptions();
    }
    else {
      return super.createContextOptions();
    }
  }

  @Override
  protected ProbeModel createProbeModel() {
    if (analysis instanceof ProbeAnalysis) {
      return ((ProbeAnalysis)analysis).getTreeView();
    }
    else {
      return super.createProbeModel();
    }
  }

  @Override
  public void showCallSite(CallSiteNode selectedNode, TreePath previousPath) {
    // Call sites are selected without a previous path, while execution sites forward theirs.
    getOutlineHandler().selectCallSite(selectedNode, null);
  }

  @Override
  public void showExecutionSite(ExecutionSiteLink selectedNode, TreePath previousPath) {
    getOutlineHandler().selectExecutionSite(selectedNode, previousPath);
  }

  /**
   * Looks up the call site view in the session registry on each call.
   */
  private CallSiteTreeView getOutlineHandler() {
    return getSessionContext().getRegistry().get(CallSiteTreeView.class);
  }

  /**
   * Returns the loaded root's first child, or the root itself when it has no children.
   */
  public CallTreeNode2 getFirstChildNode() {
    CallTreeNode2 root = getTreeData().getResult().getNodeRoot();
    if (root.getChildCount() > 0) {
      return root.getChild(0);
    }
    else {
      return root;
    }
  }

  @Override
  protected ThreadTreePanel createTreePanel() {
    // Uses the binder from createRootNodeFactory, so the ALLOCATIONS model choice applies to this
    // panel.
    return createRootNodeFactory();
  }
}
