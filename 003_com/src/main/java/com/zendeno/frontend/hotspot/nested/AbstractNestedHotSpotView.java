/*
 * Builds and shows a tree of probe hot spots with one top-level node per probe, and under each
 * node either that probe's grouped operations or a placeholder. setProbeData clears the nested
 * table model and has buildTree filter the probes with the matchers that refresh rebuilds.
 * buildTree then assembles each probe subtree through buildProbeNode and hands the root to
 * updateTree. Three fields carry state between calls: filterMatchers, hotSpotsVisible and
 * trackerTools. hotSpotsVisible is set on each load and later read for column and depth choices.
 * trackerTools exists only for probes that can track hot spots, and every use of it is guarded
 * against null. Tracking and tracker enabling look only at selections of top-level nodes, that is,
 * paths of length two.
 */
package com.zendeno.frontend.hotspot.nested;

import com.welneria.framework.gui.IconResource;
import com.welneria.framework.gui.Refreshable;
import com.welneria.framework.gui.toolbar.ActionRegistry;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.gui.view.ViewPart;
import com.welneria.framework.text.FilterUtils;
import com.zendeno.agent.probe.Probe;
import com.zendeno.agent.probe.ProbeHandle;
import com.zendeno.agent.probe.structures.ProbeMetric;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.config.profile.ProfileSettings;
import com.zendeno.config.profile.SettingsSource;
import com.zendeno.core.model.config.InstrumentationMode;
import com.zendeno.core.model.config.ProbeValueScope;
import com.zendeno.core.model.sampling.SampleRecord;
import com.zendeno.core.tree.CallTreeNode;
import com.zendeno.core.tree.OperationKind;
import com.zendeno.core.tree.ProbeData;
import com.zendeno.core.tree.ProbeEntry;
import com.zendeno.core.tree.ProbeOperations;
import com.zendeno.core.tree.TreeSortOrder;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.export.ColumnSpec;
import com.zendeno.frontend.export.TableModelSource;
import com.zendeno.frontend.export.ViewComponent;
import com.zendeno.frontend.display.base.ViewHost;
import com.zendeno.frontend.export.ViewMode;
import com.zendeno.frontend.display.base.threads.ThreadHeaderSource;
import com.zendeno.frontend.tree.node.NodeMenuBuilder;
import com.zendeno.frontend.tree.node.ObjectTree;
import com.zendeno.frontend.tree.node.ProbeTreeNode;
import com.zendeno.frontend.tree.node.TreeIcons;
import com.zendeno.frontend.heapwalker.views.HeapWalkerComponent;
import com.zendeno.frontend.heapwalker.views.HeapWalkerView;
import com.zendeno.frontend.views.common.NestedViewTableModel;
import com.zendeno.frontend.views.common.analysis.backtrace.AnalysisContext;
import com.zendeno.frontend.views.common.analysis.backtrace.AnalysisOptions;
import com.zendeno.frontend.views.common.analysis.backtrace.BacktraceAnalysis;
import com.zendeno.frontend.analysis.backtrace.action.CallTreeAnalysis;
import com.zendeno.frontend.views.common.rows.ThreadRowSource;
import com.zendeno.frontend.view.profiling.threads.AbstractThreadsView;
import com.zendeno.frontend.views.common.tree.CallTreeOptions;
import com.zendeno.frontend.calltree.MethodTreeModel;
import com.zendeno.frontend.calltree.NamedEntry;
import com.zendeno.frontend.calltree.NodeValue;
import com.zendeno.frontend.calltree.TreeUpdateListener;
import com.zendeno.frontend.views.common.tree.UiTreeNode;
import com.zendeno.frontend.views.common.tree.summary.SummaryModel;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probeview.ProbeViewContainer;
import com.zendeno.frontend.probeview.SessionProbeConfig;
import com.zendeno.frontend.views.probes.control.ControlObject;
import com.zendeno.frontend.views.probes.control.tracking.HotSpotTracker;
import com.zendeno.frontend.views.probes.control.tracking.HotSpotTrackerTools;
import com.zendeno.frontend.nested.HotSpotOwnerView;
import com.zendeno.frontend.views.probes.owners.HotSpotOwnerType;
import com.zendeno.frontend.views.renderers.size.SizeTreeCellRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;

import javax.swing.JTree;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public abstract class AbstractNestedHotSpotView extends AbstractThreadsView implements ViewHost, TreeUpdateListener, ControlObject
{
  /**
   * A single static map shared by every instance; addOperationGroup passes this same map object to
   * each direct-operations group node.
   */
  private static final Map<String, String> DIRECT_PARAMS = createOperationParams("direct");

  private static final Map<String, String> DEFERRED_PARAMS = createOperationParams("deferred");

  /**
   * Boolean.getBoolean reads the system property once, when the class is initialized, and is true
   * only for the value "true" in any letter case. Setting the property later has no effect.
   */
  private static final boolean SHOW_CONSOLIDATION = Boolean.getBoolean("zendeno.showProbeHotspotConsolidation");

  /**
   * Stays null before the first refresh and while the filter view mode is CLASSES. While it is
   * null, isFiltered keeps every probe even if filter text is set.
   */
  private Matcher[] filterMatchers;

  private ProbeViewContainer container;

  private HotSpotTrackerTools trackerTools;

  /**
   * Three states: null until a partially timed load with at least one probe has run; after that,
   * whether any top-level node of the last such load had a positive value.
   */
  private Boolean hotSpotsVisible = null;

  private static Map<String, String> createOperationParams(String operationType)
  {
    Map<String, String> result = new HashMap<String, String>();
    result.put("operationType", operationType);
    return result;
  }

  public AbstractNestedHotSpotView(ProbeViewContainer container)
  {
    super(container.getDisplayOptions());
    this.container = container;
  }

  public ProbeViewContainer getContainer()
  {
    return container;
  }

  @Override
  public boolean isGraphEnabled()
  {
    return false;
  }

  @Override
  protected ViewComponent getViewComponent()
  {
    return container.getContext();
  }

  public HotSpotTrackerTools getTrackerTools()
  {
    return trackerTools;
  }

  @Override
  protected CallTreeOptions getThreadSource()
  {
    return container.getContext().getCallTreeOptions();
  }

  @Override
  public TreeCellRenderer createTreeCellRenderer()
  {
    return new HotSpotTreeCellRenderer(this);
  }

  @Override
  protected boolean applyProperties(Properties properties)
  {
    return true;
  }

  @Override
  protected ThreadHeaderSource getHeaderSource()
  {
    return getThreadSource().getHeaderSource();
  }

  @Override
  protected ThreadRowSource getNoticeSource()
  {
    return null;
  }

  @Override
  public boolean isRecording()
  {
    return false;
  }

  @Override
  public SummaryModel getSummaryPanel()
  {
    return container.getRefresher();
  }

  @Override
  public NodeValue getNodeValue()
  {
    return container.getCallTreeModel();
  }

  @Override
  public ProfileSettings getProfileSettings()
  {
    return getProfileContext().getProfileSettings();
  }

  /**
   * Repaints the tree before the superclass disposal and calls cleanUp only after it.
   */
  @Override
  public void dispose()
  {
    repaintTree();
    super.dispose();
    cleanUp();
  }

  @Override
  public boolean isEnabledForKey(String key)
  {
    // Keyed actions require both the superclass condition and a set container state.
    return super.isEnabledForKey(key) && container.isStateSet();
  }

  @Override
  protected void initSortActions()
  {
    super.initSortActions();

    // Trackers are built only when the probe handle can track HOTSPOT objects. Otherwise
    // trackerTools stays null, and the toolbar, action and selection hooks skip it.
    if (getProbeConfig().getProbeHandle().getTrackableObjects().contains(ProbeObjectType.HOTSPOT)) {
      List trackers = new ArrayList();
      trackers.add(new HotSpotTracker(container, this, ProbeValueType.TIMES, ProbeMessages.getString("hot.spot.times.tracker.action")));
      trackers.add(new HotSpotTracker(container, this, ProbeValueType.COUNT, ProbeMessages.getString("hot.spot.counts.tracker.action")));
      trackerTools = new HotSpotTrackerTools(trackers, getHotSpotLabel());
      // The initial enabled state depends only on the tracker lock. onTreeChanged later also
      // requires a top-level selection.
      trackerTools.setEnabled(!((FrontendSession) getSession()).getTrackerController().isLocked());
    }
  }

  @Override
  protected void initComponents()
  {
    super.initComponents();

    // getNestedModel casts the superclass table model, so this runs after super.initComponents.
    // The probe's aggregation level is copied into the model here.
    getNestedModel().setAggregationLevel(getAggregationLevel());

    // Registers this view as a listener on the call tree options that come from the shared
    // context.
    getThreadSource().register(this);
  }

  @Override
  public boolean hasThreadStatus()
  {
    // Thread status is offered only for live data, never for a snapshot, and only while the
    // average column is shown.
    return isAverageColumnShown() && !getDataView().isSnapshot();
  }

  @Override
  public ProbeMetric getRecordingMode()
  {
    ProbeMetric result = super.getRecordingMode();

    // In a snapshot, a recording mode that is a ProbeValueScope is replaced by getDefaultState,
    // which is ALL. Any other mode is fetched from the superclass again and returned.
    if (getDataView().isSnapshot() && result instanceof ProbeValueScope) {
      return getDefaultState();
    }

    return super.getRecordingMode();
  }

  @Override
  protected void restoreDefaultSort()
  {
    super.restoreDefaultSort();
    applyDefaultSort();
  }

  @Override
  protected void addPanels(ToolBarBuilder p)
  {
    super.addPanels(p);
    if (trackerTools != null) {
      p.add(trackerTools.getToolbarComponent(), ToolBarBuilder.PRIORITY_LOW);
      // Puts the tracker component in the low-priority slot and moves the builder's start to the
      // next priority value.
      p.setStart(ToolBarBuilder.PRIORITY_LOW + 1);
    }
  }

  @Override
  protected void addActions(ActionRegistry ap)
  {
    super.addActions(ap);
    if (trackerTools != null) {
      ap.addAction(trackerTools, ActionRegistry.VIEW_GROUP);
    }
  }

  @Override
  public void checkNode(UiTreeNode child, CallTreeNode filtered)
  {
    // Top-level probe nodes must not reach this check. Passing one throws IllegalStateException.
    if (child.getData() instanceof ProbeTreeNode) {
      throw new IllegalStateException();
    }
  }

  @Override
  protected boolean isPanelEnabled()
  {
    return true;
  }

  protected String getConfigName()
  {
    return getProbeConfig().getName();
  }

  protected int getAggregationLevel()
  {
    return getProbeConfig().getAggregationLevel();
  }

  /**
   * Puts probe data into the tree structure of the hot spot view.
   */
  public void setProbeData(Collection<ProbeData> probes, boolean restoreState)
  {
    // The nested model is cleared before the new tree is built, so rows from an earlier load do
    // not remain.
    getNestedModel().clear();
    CallTreeNode tree = buildTree(probes);
    // Column visibility is managed only for partially timed probes and only when at least one
    // probe survived filtering.
    if (isPartiallyTimed() && tree.getChildCount() > 0) {
      boolean hotSpotsVisible2 = hasPositiveValue(tree);
      // Columns are toggled when no hot spot has a positive value, or when visibility has flipped
      // since the last load. Example: load 1 is positive, so null versus true changes nothing.
      // Load 2 is all zero, so the columns are hidden. Load 3 is positive, so false differs from
      // true and the columns are shown again.
      if (!hotSpotsVisible2 || hotSpotsVisible != null && hotSpotsVisible != hotSpotsVisible2) {
        ObjectTree treePanel = getObjectTree();
        TableColumn cycles = getAverageColumn();
        treePanel.setColumnVisible(getSecondaryColumn(), hotSpotsVisible2, 1);
        if (cycles != null) {
          treePanel.setColumnVisible(cycles, hotSpotsVisible2, 2);
        }
        updateColumnVisibility(treePanel, hotSpotsVisible2);
      }
      // Recorded even when unchanged; getDefaultDepth and isAverageColumnShown read this value.
      hotSpotsVisible = hotSpotsVisible2;
    }
    // The superclass installs the new root, and restoreState is passed through unchanged.
    super.updateTree(tree, restoreState, null);
  }

  /**
   * Returns the object tree component.
   */
  private ObjectTree getObjectTree()
  {
    return (ObjectTree) getTreeContainer().getTreePanel().getTree();
  }

  /**
   * Looks only at direct children and ignores any child that is not a CallTreeNode. Returns true
   * at the first value above zero.
   */
  private boolean hasPositiveValue(CallTreeNode parent)
  {
    for (Tree child : parent) {
      if (child instanceof CallTreeNode) {
        if (((CallTreeNode) child).getValue() > 0) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public boolean isNodeExpandable(UiTreeNode node)
  {
    return true;
  }

  private CallTreeNode buildTree(Collection<ProbeData> probeData)
  {
    CallTreeNode result = new CallTreeNode(0, (short) 0);

    // Sums the base values of the probes that are kept. Example: included probes with base values
    // 300 and 700 give 1000, and filtered probes add nothing.
    long rootValue = 0;

    for (ProbeData data : probeData) {
      Probe probe = data.getProbe();
      // Probes with no Probe object are skipped, the consolidation probe is shown only when the
      // zendeno.showProbeHotspotConsolidation system property is set, and filtered probes are
      // dropped before their base value is added.
      if (probe != null && (SHOW_CONSOLIDATION || probe != Probe.CONSOLIDATION) && !isFiltered(probe)) {
        rootValue += data.getBaseValue();
        CallTreeNode probeRoot = buildProbeNode(data);
        // A probe without operations gets an empty subtree. When tracing is enabled and the
        // session records call trees or runs in instrumentation mode, a placeholder child is added
        // so the node stays expandable.
        if (probeRoot == null) {
          probeRoot = new CallTreeNode(0, (short) 0);
          if (isEnabledProbe() && (((FrontendSession) getSession()).getSessionConf().isCallTreeRecording() ||
                ((FrontendSession) getSession()).getSessionConf().getRecordingType() == InstrumentationMode.INSTRUMENTATION)) {
            probeRoot.addChild(new CallTreeNode.Placeholder());
          }
        }
        // The node records the id of the current recording mode, taken from getRecordingMode at
        // build time.
        ProbeTreeNode probeNode = new ProbeTreeNode(data, probe, getRecordingMode().getId());
        probeNode.setRoot(probeRoot);
        result.addChild(probeNode);
      }
    }

    setBaseValue(rootValue);

    return result;
  }

  protected boolean isEnabledProbe()
  {
    return getProbeConfig().isTraceEnabled();
  }

  /**
   * Nothing is filtered when the filter text is empty, when the matchers are null, or when the
   * probe has no name. Otherwise the result is the match result in inclusive mode and its negation
   * in the other mode. A true result makes buildTree leave the probe out.
   */
  private boolean isFiltered(Probe probe)
  {
    if (!getNestedModel().getFilterText().isEmpty()) {
      boolean include = getNestedModel().getFilterOptions().isInclusive();
      if (filterMatchers != null && probe != null && probe.getName() != null) {
        boolean matched = FilterUtils.matchesAny(probe.getName(), filterMatchers);
        return include ? matched : !matched;
      }
    }
    return false;
  }

  /**
   * Returns null when the data has no operations. For deferred handles it returns a new root
   * holding up to two groups plus a residual. Otherwise the direct operations node itself is
   * returned, with the residual added to it.
   */
  private CallTreeNode buildProbeNode(ProbeData data)
  {
    ProbeOperations ops = data.getOperations();
    if (ops != null) {
      SessionProbeConfig config = getProbeConfig();
      ProbeHandle handle = config.getProbeHandle();
      if (handle.isDeferredOperations()) {
        CallTreeNode root = new CallTreeNode(0, (short) 0);

        CallTreeNode directOps = ops.getDirectOperations();
        // getDirectOperations is used without a null check; only the deferred node is checked for
        // null. A group is added only when it has at least one child.
        if (directOps.getChildCount() > 0) {
          addOperationGroup(root, directOps,
                            OperationKind.DIRECT_OPERATIONS.getLabel(),
                            TreeIcons.DIRECT_OPERATIONS,
                            config.getDirectOperationName(), DIRECT_PARAMS);
        }
        CallTreeNode deferredOps = ops.getDeferredOperations();
        if (deferredOps != null && deferredOps.getChildCount() > 0) {
          // Async handles label the deferred group as async operations; all other handles use the
          // deferred label.
          addOperationGroup(root, deferredOps, (handle.isAsync() ? OperationKind.ASYNC_OPERATIONS : OperationKind.DEFERRED_OPERATIONS).getLabel(),
                            TreeIcons.DEFERRED_OPERATIONS,
                            config.getOperationName(true), DEFERRED_PARAMS);
        }
        addResidual(data, directOps, deferredOps, root);

        return root;
      }
      else {
        // The residual node is appended directly to the node object obtained from ProbeOperations.
        CallTreeNode root = ops.getDirectOperations();
        addResidual(data, root, null, root);
        return root;
      }
    }
    else {
      return null;
    }
  }

  /**
   * Adds each operation's value and invocation count into the group, then makes the operation a
   * child of the group. Example: children with values 40 and 60 and counts 2 and 3 give a group of
   * 100 and 5.
   */
  private void addOperationGroup(CallTreeNode parent, CallTreeNode ops, String label, IconResource icon, String kindSubject, Map<String, String> params)
  {
    NamedEntry opGroup = new NamedEntry(label, icon, kindSubject, params);
    for (Iterator it = ops.childIterator(); it.hasNext();) {
      CallTreeNode opInfo = (CallTreeNode) it.next();
      opGroup.addValues(opInfo.getValue(), opInfo.getInvocationCount());
      opGroup.addChild(opInfo);
    }
    parent.addChild(opGroup);
  }

  /**
   * Adds a node for the part of the probe's count and value that is not covered by the operations.
   */
  private void addResidual(ProbeData data, CallTreeNode directOps,
                           CallTreeNode deferredOps, CallTreeNode root)
  {
    // Adds up the counts and values of all direct and deferred operations and subtracts them from
    // the probe totals.
    int count = 0;
    long value = 0;
    for (Iterator it = directOps.childIterator(); it.hasNext();) {
      CallTreeNode opInfo = (CallTreeNode) it.next();
      count += opInfo.getInvocationCount();
      value += opInfo.getValue();
    }
    if (deferredOps != null) {
      for (Iterator it = deferredOps.childIterator(); it.hasNext();) {
        CallTreeNode opInfo = (CallTreeNode) it.next();
        count += opInfo.getInvocationCount();
        value += opInfo.getValue();
      }
    }
    // Example: the probe has count 10 and value 500, and its operations add up to count 7 and
    // value 420, so the residual node gets count 3 and value 80.
    int countRes = data.getCount() - count;
    long valueRes = data.getValue() - value;
    // The node is added if either difference is positive, so the other difference may be zero or
    // negative. The time unit comes from the session's display settings.
    if (countRes > 0 || valueRes > 0) {
      root.addChild(new UnattributedNode(valueRes, countRes, ((FrontendSession) getSession()).getGeneralSettings().getDisplaySettings().getTimeUnit()));
    }
  }

  @Override
  public ViewComponent.ComponentFactory<? extends HeapWalkerComponent> createComponentFactory()
  {
    // isAverageColumnShown is evaluated each time the factory runs, not when the factory is
    // created.
    return () -> new HeapWalkerView((FrontendSession) getSession(), isAverageColumnShown());
  }

  @Override
  protected synchronized void expandNode(final UiTreeNode node, int expandDepth, int preserveFlags, @SuppressWarnings("unused") Consumer<SampleRecord> listener)
  {
    // Top-level probe nodes go through the expandHotSpot hook, and all other nodes go to the
    // three-argument overload. The listener argument is not used.
    if (node.getData() instanceof ProbeTreeNode) {
      expandHotSpot(node, expandDepth, preserveFlags);
    }
    else {
      expandNode(node, expandDepth, preserveFlags);
    }
  }

  /**
   * By default a probe node expands like any other node; subclasses can override this.
   */
  protected void expandHotSpot(UiTreeNode node, int expandDepth, int preserveFlags)
  {
    expandNode(node, expandDepth, preserveFlags);
  }

  @Override
  public UiTreeNode createNode(CallTreeNode value, MethodTreeModel parent)
  {
    UiTreeNode result;
    //noinspection EnumSwitchStatementWhichMissesCases
    switch (getStatusType()) {
      case SIZE:
        result = new ProbeNode(value, parent);
        break;
      default:
        result = new SortableProbeNode(value, parent);
        break;
    }
    return result;
  }

  @Override
  protected TreeCellRenderer getRenderer()
  {
    TreeCellRenderer result;
    //noinspection EnumSwitchStatementWhichMissesCases
    switch (getStatusType()) {
      case SIZE:
        result = new SizeTreeCellRenderer(this);
        break;
      default:
        result = super.getRenderer();
        break;
    }
    return result;
  }

  @Override
  public void setColumns(List<ColumnSpec> columns)
  {
    // The shared context receives the same column list before the superclass applies it to this
    // view.
    container.getContext().setColumns(columns);

    super.setColumns(columns);
  }

  protected NestedViewTableModel createNestedModel()
  {
    return new NestedViewTableModel((FrontendSession) getSession(), false, true);
  }

  @Override
  protected ViewPart createHeader()
  {
    return container.getContext();
  }

  public NestedViewTableModel getNestedModel()
  {
    return (NestedViewTableModel) super.getTableModel();
  }

  @Override
  protected Refreshable getRefreshable()
  {
    return getProbeConfig().createRefreshable(container.getContext());
  }

  @Override
  public void refresh()
  {
    // When the view is showing, the owner view is refreshed first and then the filters are rebuilt
    // and the superclass refresh runs. When hidden, only the matchers are rebuilt, and the owner
    // view is refreshed afterwards.
    if (isShowing()) {
      refreshOwnerView();
      updateFilters();
    }
    else {
      updateFilters();
      refreshOwnerView();
    }
  }

  private void updateFilters()
  {
    // In CLASSES mode probe names are not filtered, because null matchers make isFiltered keep
    // every probe.
    if (getNestedModel().getFilterOptions().getViewMode() == ViewMode.CLASSES) {
      filterMatchers = null;
    }
    else {
      filterMatchers = FilterUtils.createMatchers(getNestedModel().getFilterText(), getNestedModel().getFilterOptions(), false, true, false);
    }
    if (isShowing()) {
      // The tree is reloaded only while the view is visible; a hidden view keeps the new matchers
      // for its next refresh.
      super.refresh();
    }
  }

  private void refreshOwnerView()
  {
    // The owner view is refreshed only when it is active, was instantiated, and is currently
    // showing.
    if (container.hasActiveView(HotSpotOwnerType.class)) {
      HotSpotOwnerView owner = (HotSpotOwnerView) container.getViewInstance(HotSpotOwnerType.class);
      if (owner != null && owner.isShowing()) {
        owner.refreshView();
      }
    }
  }

  @Override
  protected String getViewKey()
  {
    return "nestedView";
  }
  
  @Override
  protected NodeMenuBuilder createNodeMenu()
  {
    return new HotSpotNodeMenuBuilder(this);
  }

  @Override
  public void onTreeChanged(boolean callTreeFinished, JTree tree)
  {
    super.onTreeChanged(callTreeFinished, tree);
    if (trackerTools != null) {
      // Trackers are enabled only while the tracker controller is unlocked and only top-level
      // nodes are selected.
      trackerTools.setEnabled(!((FrontendSession) getSession()).getTrackerController().isLocked() && isTopLevelSelection(tree));
    }
  }

  /**
   * Returns true when only top-level nodes are selected.
   */
  protected boolean isTopLevelSelection(JTree tree)
  {
    if (tree == null) {
      return false;
    }

    TreePath[] selected = tree.getSelectionPaths();
    if (selected == null || selected.length == 0) {
      return false;
    }

    for (TreePath path : selected) {
      // A length of two means the tree root plus one probe node. Example: a selected operation
      // under a probe has a path length of three, so the result is false.
      if (path.getPath().length != 2) {
        return false;
      }
    }

    return true;
  }

  protected boolean isSameParent(JTree tree)
  {
    if (tree == null) {
      return false;
    }

    TreePath[] selected = tree.getSelectionPaths();
    if (selected == null || selected.length == 0) {
      return false;
    }

    // Collects the parent path of each selected path. Example: two sibling operations under one
    // probe yield one parent and therefore true; nodes under two different probes yield false.
    Set<TreePath> paths = new HashSet<TreePath>();
    for (TreePath tp : selected) {
      paths.add(tp.getParentPath());
    }
    return (paths.size() == 1);
  }

  @Override
  public boolean isSelectable()
  {
    return getProbeConfig().isTraceEnabled();
  }

  @Override
  public List<? extends ProbeMetric> getAdditionalMetrics()
  {
    return getProbeConfig().getProbeHandle().getAdditionalPayloadMetrics();
  }

  public String getHotSpotLabel()
  {
    return "hot spots";
  }

  @Override
  public TrackingInfo getTrackingInfo(ProbeValueType valueType)
  {
    TreePath[] selected = getTreeContainer().getTreePanel().getTree().getSelectionPaths();
    // Returns null when nothing is selected.
    if (selected == null) {
      return null;
    }

    List<String> names = new ArrayList<String>();
    for (TreePath path : selected) {
      // Only top-level paths contribute names, and null names are skipped. A selection made only
      // of deeper nodes produces an empty name array, not null. Each last component is cast to
      // SortableProbeNode.
      if (path.getPath().length == 2) {
        String name = ((SortableProbeNode) path.getLastPathComponent()).getProbeName();
        if (name != null) {
          names.add(name);
        }
      }
    }
    return new TrackingInfo(names.toArray(new String[0]), ProbeObjectType.HOTSPOT, valueType);
  }

  @Override
  public void onDeselected()
  {
    super.onDeselected();
    ((FrontendSession) getSession()).getTrackerController().refreshState();
  }

  @Override
  public String getSuffix()
  {
    return "<p>Note that for some probes, the hot spot icon can be <b>individualized</b> " +
            "based on the type of the hot spot. In that case, the name of the hot spot type " +
            "follows the icon in bold font.";
  }

  @Override
  public boolean isDeferredEnabled()
  {
    return getProbeConfig().isDeferred();
  }

  @Override
  public boolean isPartiallyTimed()
  {
    ProbeHandle handle = getProbeConfig().getProbeHandle();
    // A missing probe handle counts as not partially timed.
    return handle != null ? handle.isPartiallyTimed() : false;
  }

  @Override
  public boolean isJfrRunning()
  {
    return false;
  }

  @Override
  public ProbeValueScope getDefaultState()
  {
    return ProbeValueScope.ALL;
  }

  @Override
  public SessionProbeConfig getProbeConfig()
  {
    return container.getContainer();
  }

  @Override
  protected boolean isRecordingSession()
  {
    return true;
  }

  @Override
  public int getDefaultDepth()
  {
    // When the last load showed no positive hot spot values, returns the count column's model
    // index instead of the superclass default.
    if (hotSpotsVisible != null && !hotSpotsVisible) {
      return getCountColumn().getModelIndex();
    }
    else {
      return super.getDefaultDepth();
    }
  }

  @Override
  public boolean isAverageColumnShown()
  {
    // Hidden when the last load had no positive hot spot values; otherwise shown unless the probe
    // is untimed.
    if (hotSpotsVisible != null && !hotSpotsVisible) {
      return false;
    }
    else {
      return !isUntimed();
    }
  }

  @Override
  public boolean showsSecondaryColumn()
  {
    return !isUntimed();
  }

  @Override
  public boolean isUntimed()
  {
    ProbeHandle handle = getProbeConfig().getProbeHandle();
    // A missing probe handle counts as timed.
    return handle != null ? handle.isUntimed() : false;
  }

  public BacktraceAnalysis createBacktraceAnalysis(AnalysisContext context, List<ProbeEntry> entries, AnalysisOptions options)
  {
    CallTreeOptions threadSource = getThreadSource();
    // Passes the selected threads, the scope picked in the selector (cast to ProbeValueScope, with
    // ALL as default), the selected status, the shared context as header, the current view state
    // and DEFAULT sort order.
    return new BacktraceAnalysis(context, options, container.getContainer(), entries, this.getTreeSettings(), threadSource.getHeaderSource().getSelectedThreads(),
            (ProbeValueScope) threadSource.getScopeSelector(getDefaultState()).getSelectedItem(), threadSource.getSelectedStatus(), createHeader(),
            getDataView().getViewState(), getNodeValue(), TreeSortOrder.DEFAULT, "", null, getHiddenNodes(), getCurrentState(),
            container.getContext().getDisplayFlags(), true);
  }

  @Override
  public CallTreeAnalysis createAnalysis(AnalysisContext context, List entries, AnalysisOptions options)
  {
    // The raw entry list is handed on without a check of its element type.
    return createBacktraceAnalysis(context, entries, options);
  }

  @Override
  public TableModelSource getTableModel()
  {
    // Returns the model that already exists, through the same cast that getNestedModel uses.
    return getNestedModel();
  }

  @Override
  protected TableModelSource createBottomPanel()
  {
    // A new nested model is created on each call.
    return createNestedModel();
  }
  
  @Override
  public SettingsSource getSettingsSource()
  {
    // The settings come from the profile context through getProfileSettings.
    return getProfileSettings();
  }
}
