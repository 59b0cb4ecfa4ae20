/*
 * Base for allocation views, linking console options, liveness mode, refresh triggers and menu
 * construction to the subclass's data loading and content panel. applyConsoleOptions turns class,
 * package, liveness and aggregation properties into a selection on the AllocationFilter. It stops
 * at the first invalid value. The refresh paths (refreshOnUpdate, reloadFilter, onRefresh) each
 * check that the filter is active and the controller is connected before calling the abstract
 * reloadData. initActions and initModels create the components that layoutPanels, the header,
 * popup and menu builders and buildTreeModel later read, so they must run before those.
 */
package com.zendeno.frontend.allocation.view;

import com.welneria.framework.gui.PanelHost;
import com.welneria.framework.gui.menu.MenuBuilder;
import com.welneria.framework.gui.menu.PopupMenuBuilder;
import com.zendeno.cli.CliParser;
import com.zendeno.cli.ExportItem;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.heap.ClassDescriptor;
import com.zendeno.core.heap.HeapObject;
import com.zendeno.core.heap.MethodInfo;
import com.zendeno.core.heap.MonitorInfo;
import com.zendeno.core.heap.ViewFilter;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.source.data.AllocationEvent;
import com.zendeno.core.source.data.AllocationSample;
import com.zendeno.core.source.data.CallTreeEvent;
import com.zendeno.core.source.data.ConfigRequest;
import com.zendeno.core.source.data.tree.ClassEntry;
import com.zendeno.core.source.data.tree.TreeEntry;
import com.zendeno.core.source.settings.LivenessMode;
import com.zendeno.core.source.settings.NameFormat;
import com.zendeno.core.source.settings.RemovedNodes;
import com.zendeno.core.source.settings.Selection;
import com.zendeno.core.source.settings.SessionState;
import com.zendeno.core.source.settings.allocation.AllocationTreeMode;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.UiController;
import com.zendeno.frontend.sections.AllocationSection;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.toplevel.common.EventPopupMenu;
import com.zendeno.frontend.analysis.view.ViewFactory;
import com.zendeno.frontend.analysis.actions.ActionNode;
import com.zendeno.frontend.analysis.actions.AllocationTreeView;
import com.zendeno.frontend.analysis.actions.AnalyzeMenu;
import com.zendeno.frontend.analysis.actions.HotspotBase;
import com.zendeno.frontend.analysis.actions.ResultViewAction;
import com.zendeno.frontend.analysis.actions.ViewActionOptions;
import com.zendeno.frontend.calltree.node.Options;
import com.zendeno.frontend.sections.common.calltree.columns.ColumnSet;
import com.zendeno.frontend.liveness2.LivenessControls;
import com.zendeno.frontend.liveness2.MemoryMessages;
import com.zendeno.frontend.liveness2.ObjectViewHost;
import com.zendeno.frontend.liveness2.RecordingOptionsView;
import com.zendeno.frontend.sections.memory.SummaryPanel;
import com.zendeno.frontend.actions2.ResetGcHistoryAction;
import com.zendeno.frontend.actions2.ShowInHeapWalkerAction;
import com.zendeno.frontend.sections.memory.liveness.LivenessEventAction;
import com.zendeno.frontend.sections.memory.liveness.LivenessListener;
import com.zendeno.frontend.stacktrace.ActionItem;
import com.zendeno.frontend.stacktrace.SessionManager;
import com.zendeno.frontend.ui.view.ViewCallback;
import com.zendeno.frontend.ui.view.menu.ViewMenu;
import com.zendeno.model.console.ConsoleContext;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class AllocationView extends AbstractTreeView implements PanelHost, ViewCallback,
    ViewFactory, LivenessListener, ObjectViewHost {
  /**
   * Console property keys. Each key's help text names the other key, because applyConsoleOptions
   * rejects setting both.
   */
  private static final String PACKAGE_KEY = "package";
  private static final String CLASS_KEY = "class";

  /**
   * A package option ending in this suffix selects recursively: "com.foo.**" becomes package
   * "com.foo" with recursive true, while "com.foo" stays non-recursive.
   */
  public static final String WILDCARD_SUFFIX = ".**";

  private AllocationFilter filter;
  private ShowInHeapWalkerAction actions;
  private ResetGcHistoryAction filterPanel;
  private AnalyzeMenu treeSupport;

  private SummaryPanel summaryPanel;
  private AggregationPanel aggregationPanel;
  private EventPopupMenu viewPanel;

  /**
   * Starts as LIVE, which hides the GC-history filter panel and the menu's filter item until
   * another mode is set.
   */
  private LivenessMode livenessMode = LivenessMode.LIVE;
  /**
   * Null means nothing is selected, and getSelectedNodes then returns null.
   */
  private Selection selection;

  public AllocationView(AllocationSection session, AllocationFilter filter) {
    super(session, BaseView.ALLOCATIONS);
    this.filter = filter;
  }

  public AllocationSection getSession() {
    return (AllocationSection) super.getParentSection();
  }

  @Override
  protected void addHelpOptions(List<ExportItem> items) {
    super.addHelpOptions(items);
    items.add(new ExportItem(CLASS_KEY, "<fully qualified class name>",
        MemoryMessages.get("allocations.class.help.console", PACKAGE_KEY)));
    items.add(new ExportItem(PACKAGE_KEY, "<fully qualified package name>",
        MemoryMessages.get("allocations.package.help.console.2", CLASS_KEY)));
    items.add(commonHelpOption);
  }

  /**
   * Returns false at the first invalid value, printing an error for a bad liveness mode,
   * conflicting options or an unknown class. The livenessMode field is overwritten before the
   * later checks, so it keeps the new value even when the call fails.
   */
  @Override
  public boolean applyConsoleOptions(Properties properties, ConsoleContext context) {
    if (!super.applyConsoleOptions(properties, context))
      return false;

    // The property is null when absent, and parseAggregation alone decides whether that passes.
    String aggregation = properties.getProperty("aggregation", null);
    if (!aggregationPanel.parseAggregation(aggregation))
      return false;

    String className = properties.getProperty(CLASS_KEY, "");
    String packageName = properties.getProperty(PACKAGE_KEY, "");
    String livenessString = properties.getProperty("liveness", null);
    livenessMode = LivenessMode.parse(livenessString);
    // A null parse result rejects the whole option set, and the message quotes the raw string,
    // which may itself be null.
    if (livenessMode == null) {
      CliParser.printError(MemoryMessages.get("liveness.mode.0.invalid.console", livenessString));
      return false;
    }

    if (!className.isEmpty() && !packageName.isEmpty()) {
      CliParser.printError(MemoryMessages.get("options.0.and.1.exclusive.console", CLASS_KEY, PACKAGE_KEY));
      return false;
    }

    AllocationSession session =
        ((AllocationSection) getParentSection()).getAllocationSession();
    AllocationFilter allocationFilter = getFilter();
    if (!className.isEmpty()) {
      // Any result that is not a ClassEntry, including a package node, is reported as a class that
      // was not found.
      TreeEntry entry = session.getClassTree().findNode(className);
      if (entry instanceof ClassEntry) {
        ClassDescriptor[] descriptors = ((ClassEntry) entry).getDescriptors();
        // Each descriptor of the class entry becomes one tracked HeapObject, so a class name with
        // two descriptors selects two objects.
        HeapObject[] trackedClasses = new HeapObject[descriptors.length];
        for (int i = 0; i < descriptors.length; i++)
          trackedClasses[i] = new HeapObject(descriptors[i]);
        if (!allocationFilter.selectClasses(trackedClasses, livenessMode))
          return false;
      } else {
        CliParser.printError(MemoryMessages.get("class.name.0.not.found.console", className));
        return false;
      }
    } else if (!packageName.isEmpty()) {
      String actualName;
      boolean recursive;
      if (packageName.endsWith(WILDCARD_SUFFIX)) {
        actualName = packageName.substring(0, packageName.length() - WILDCARD_SUFFIX.length());
        recursive = true;
      } else {
        actualName = packageName;
        recursive = false;
      }
      if (!allocationFilter.selectPackage(actualName, livenessMode, recursive))
        return false;
    } else {
      // With neither class nor package given, the session's selection is cleared and its liveness
      // mode set directly before everything is selected. Only this branch sets the session's mode
      // here.
      session.clearSelection();
      session.setLivenessMode(livenessMode);
      if (!allocationFilter.selectAll())
        return false;
    }
    return true;
  }

  @Override
  public void add(JPanel jPanel) {
  }

  @Override
  public void pauseCollection() {
    getSession().setCollecting(false);
  }

  @Override
  public void refreshOnUpdate() {
    // Reloads only while connected and while the filter is active, so updates to an inactive view
    // are dropped.
    UiController controller = ((MainFrame) getFrame()).getController();
    if (controller.isConnected() && getFilter().isActive())
      refreshData();
  }

  @Override
  protected void refreshData() {
    reloadData(false, false);
  }

  public abstract void reloadData(boolean manually, boolean manuallyRequested);

  @Override
  public int getAllocationCount() {
    MainFrame controller = (MainFrame) getFrame();
    return controller.getSessionConf().isRecordingAllocations() ?
        controller.getController().getRefreshSeconds(AllocationEvent.class, AllocationSample.class) : 0;
  }

  /**
   * The order matters: the new config is applied, then the section data is cleared and the filter
   * marked stale, and only then is the view updated.
   */
  protected void applySessionConf(ConfigRequest request) {
    ((MainFrame) getFrame()).getSessionConf().apply(request.getConfig());
    ((AllocationSection) getParentSection()).clearData();
    getFilter().setUpToDate(false);
    updateView();
  }

  @Override
  public void updateTreeState(boolean showToolbars, JTree tree) {
    super.updateTreeState(showToolbars, tree);
    UiController controller = ((MainFrame) getFrame()).getController();
    // The heap-walker action is enabled only when toolbars are shown and the controller is
    // connected.
    actions.setEnabled(showToolbars && controller.isConnected());
  }

  @Override
  public void reloadFilter() {
    filter.refresh();
    refreshIfShowing();
  }

  @Override
  public void onRefresh() {
    super.onRefresh();
    refreshIfShowing();
  }

  /**
   * Clears the view before reloading, passing the session's allocation-recording flag as the first
   * reloadData argument. The view registers with the view tracker only while it is showing.
   */
  private void refreshIfShowing() {
    if (filter.isActive() && ((MainFrame) getFrame()).getController().isConnected()) {
      clearView();
      reloadData(((MainFrame) getFrame()).getSessionConf().isRecordingAllocations(), false);
      if (isShowing())
        ((MainFrame) getFrame()).getViewTracker().register(this);
    }
  }

  public void setAggregation(String aggregationLevel, LivenessMode livenessMode) {
    aggregationPanel.setAggregation(aggregationLevel, livenessMode);
  }

  public void setLivenessMode(LivenessMode livenessMode) {
    // The panel and the menu item are updated on every call, but onLivenessChanged fires only when
    // the mode actually differs. The cast relies on createMenuBuilder returning an
    // AllocationViewMenu.
    boolean changed = livenessMode != this.livenessMode;
    this.livenessMode = livenessMode;
    boolean historyMode = livenessMode != LivenessMode.LIVE;
    filterPanel.setShown(livenessMode != LivenessMode.LIVE);
    ((AllocationViewMenu) getMenu()).setFilterVisible(historyMode);
    if (changed)
      onLivenessChanged();
  }

  /**
   * Hook with an empty default, called from setLivenessMode after the new mode is stored.
   */
  protected void onLivenessChanged() {
  }

  @Override
  public synchronized void handleSnapshot(CallTreeNode node) {
    super.handleSnapshot(node);
  }

  @Override
  protected void onAttach() {
    super.onAttach();
    if (isShowing())
      ((MainFrame) getFrame()).getViewTracker().register(this);
  }

  public AllocationFilter getFilter() {
    return filter;
  }

  public ShowInHeapWalkerAction getActions() {
    return actions;
  }

  public ResetGcHistoryAction getFilterPanel() {
    return filterPanel;
  }

  /**
   * The fields are assigned before super.initActions(), so anything the superclass reaches from
   * there already sees them set.
   */
  @Override
  protected void initActions() {
    actions = new ShowInHeapWalkerAction(this);
    filterPanel = new ResetGcHistoryAction();
    // Property changes from the panel come back to propertyChange below, where "resetGC" runs the
    // reset command.
    filterPanel.addPropertyChangeListener(this);
    treeSupport = new AnalyzeMenu(this);
    super.initActions();
  }

  @Override
  public SessionManager<?> getContentPanel() {
    return viewPanel;
  }

  @Override
  protected void initModels() {
    super.initModels();
    summaryPanel = new SummaryPanel();
    aggregationPanel = new AggregationPanel(this, this);
    // The content panel comes from the subclass factory and is used by layoutPanels,
    // getContentPanel and buildTreeModel.
    viewPanel = createContentPanel();
  }

  protected abstract EventPopupMenu createContentPanel();

  @Override
  protected String getViewName() {
    return "innerView";
  }

  @Override
  protected void layoutPanels() {
    super.layoutPanels();

    JPanel panel = getMainPanel();
    // This local panel shadows the filterPanel field and only groups the summary above the
    // aggregation panel.
    JPanel filterPanel = new JPanel(new BorderLayout());
    filterPanel.add(summaryPanel, BorderLayout.NORTH);
    filterPanel.add(aggregationPanel, BorderLayout.SOUTH);
    panel.add(filterPanel, BorderLayout.NORTH);
    panel.add(viewPanel, BorderLayout.SOUTH);
  }

  @Override
  protected void registerListener() {
    super.registerListener();
    ((MainFrame) getFrame()).addViewCallback((ViewCallback) this);
  }

  /**
   * The same layout as AllocationViewMenu: actions, then the filter panel and a separator, then
   * the optional liveness controls, then the analysis action.
   */
  @Override
  protected void addHeaderItems(MenuBuilder menuBuilder) {
    super.addHeaderItems(menuBuilder);
    menuBuilder.add(actions, MenuBuilder.FIRST_GROUP);
    menuBuilder.add(filterPanel, MenuBuilder.SECOND_GROUP);

    menuBuilder.addSeparator(MenuBuilder.SECOND_GROUP + 1);

    // Liveness controls are added only when the concrete subclass implements LivenessControls.
    if (this instanceof LivenessControls) {
      LivenessControls controls = (LivenessControls) this;
      menuBuilder.add(controls.getPrimaryAction(), MenuBuilder.THIRD_GROUP);
      menuBuilder.add(controls.getSecondaryAction(), MenuBuilder.THIRD_GROUP);
      menuBuilder.addSeparator(MenuBuilder.THIRD_GROUP);
    }

    menuBuilder.add(treeSupport.getAction(), MenuBuilder.THIRD_GROUP + 1);
  }

  @Override
  protected void addPopupItems(PopupMenuBuilder menu) {
    super.addPopupItems(menu);
    menu.addAction(actions, PopupMenuBuilder.MAIN_GROUP);
    menu.add(treeSupport.createMenu(true), PopupMenuBuilder.MAIN_GROUP);
    menu.addAction(filterPanel, PopupMenuBuilder.MAIN_GROUP);
    if (this instanceof LivenessControls)
      menu.addAction(((LivenessControls) this).getPrimaryAction(), PopupMenuBuilder.MAIN_GROUP);
  }

  @Override
  protected ViewMenu createMenuBuilder() {
    return new AllocationViewMenu(this);
  }

  /**
   * Adds the liveness mode, recording rate, allocations-of and aggregation-level entries after the
   * superclass's parameters.
   */
  @Override
  protected void addParameters(List<ActionItem> actionItems) {
    super.addParameters(actionItems);
    actionItems.add(new ActionItem(LivenessMode.PARAMETER_LABEL, "livenessMode", livenessMode.getDisplayName()));
    RecordingOptionsView.addRecordingRateParameter(((MainFrame) getFrame()).getSessionConf().getRecordingOptions(),
        actionItems);
    actionItems.add(
        new ActionItem(Messages.get("allocations.of.parameter.label"), "allocationsOf",
            aggregationPanel.getAllocationsOf()));
    actionItems.add(
        new ActionItem(Messages.get("aggregation.level.parameter.label"), "aggregationLevel",
            aggregationPanel.getAggregationLevel().getLabel()));
  }

  @Override
  public MonitorInfo getSnapshotSource() {
    return null;
  }

  @Override
  public ObjectViewHost.ViewOptions getTreeSelector() {
    return null;
  }

  public abstract List<MethodInfo> getRootNodes();

  public Selection getSelection() {
    return selection;
  }

  /**
   * A null or unrestricted selection refreshes the summary from the frame, and any narrower
   * selection hides the summary panel.
   */
  public void setSelection(Selection selection) {
    this.selection = selection;
    if (selection == null || selection.isUnrestricted())
      summaryPanel.update((MainFrame) getFrame());
    else
      summaryPanel.setVisible(false);
  }

  @Override
  public NameFormat getAggregationLevel() {
    return aggregationPanel.getAggregationLevel();
  }

  protected abstract Options getLabelProvider();

  protected abstract long getRefreshInterval();

  protected LivenessMode getLivenessModeValue() {
    return livenessMode;
  }

  protected AllocationTreeMode getAllocationTreeMode() {
    // Yields NONE while allocation recording is on, and ALLOCATION_TREE otherwise.
    return ((MainFrame) getFrame()).getSessionConf().isRecordingAllocations()
        ? AllocationTreeMode.NONE : AllocationTreeMode.ALLOCATION_TREE;
  }

  @Override
  public void setNameFormat(NameFormat format) {
    aggregationPanel.setAggregationLevel(format);
  }

  @Override
  protected boolean supportsSelection() {
    return true;
  }

  /**
   * A class selection returns its classes as is, and a package selection walks the package
   * subtree. An empty walk or any other kind of selection yields null rather than an empty array.
   */
  @Override
  public HeapObject[] getSelectedNodes() {
    if (selection == null)
      return null;

    if (selection.isClassSelection())
      return selection.getClasses();
    else if (selection.isPackageSelection()) {
      List<HeapObject> nodes = new ArrayList<>();
      collectNodes(nodes, selection.getPackageNode());
      return nodes.isEmpty() ? null : nodes.toArray(new HeapObject[0]);
    } else
      return null;
  }

  /**
   * Depth-first walk that treats every child as a TreeEntry. Class entries add one HeapObject per
   * descriptor, and any other child is recursed into. For a package with a subpackage holding one
   * class with two descriptors, the result gets two objects.
   */
  private void collectNodes(List<HeapObject> nodes,
      DefaultMutableTreeNode selectedNode) {
    for (int i = 0, count = selectedNode.getChildCount(); i < count; i++) {
      TreeEntry child = (TreeEntry) selectedNode.getChildAt(i);
      if (child instanceof ClassEntry) {
        ClassEntry node = (ClassEntry) child;
        for (ClassDescriptor descriptor : node.getDescriptors())
          nodes.add(new HeapObject(descriptor));
      } else
        collectNodes(nodes, child);
    }
  }

  @Override
  public boolean supportsSorting() {
    return true;
  }

  @Override
  public SessionState getSessionState() {
    return getSession().getSessionState();
  }

  /**
   * Checks in order for root nodes, a non-empty controller view filter and removed nodes. The
   * first check that fails shows its own alert and returns false.
   */
  @Override
  public boolean canRunRequest() {
    List rootNodes = getRootNodes();
    if (rootNodes != null && !rootNodes.isEmpty()) {
      Resources.showMessage(this, MemoryMessages.get("root.not.supported.alert"),
          MemoryMessages.get("root.not.supported.message"), 2);
      return false;
    }

    ViewFilter viewFilter = ((MainFrame) getFrame()).getController().getViewFilter();
    if (viewFilter != null && !viewFilter.getInputText().isEmpty()) {
      Resources.showMessage(this, MemoryMessages.get("call.tree.view.filter.not.supported.alert"),
          MemoryMessages.get("call.tree.view.filter.not.supported.message"), 2);
      return false;
    }

    RemovedNodes removedNodes = getRemovedNodes();
    if (removedNodes != null && !removedNodes.isEmpty()) {
      Resources.showMessage(this, MemoryMessages.get("removed.nodes.not.supported.alert"),
          MemoryMessages.get("removed.nodes.not.supported.message"), 2);
      return false;
    }
    return true;
  }

  @Override
  public TreeProvider getSecondaryTree() {
    return null;
  }

  @Override
  public TreeProvider getPrimaryTree() {
    return null;
  }

  @Override
  public AnalyzeMenu getChart() {
    return treeSupport;
  }

  @Override
  public boolean supportsFiltering() {
    return false;
  }

  @Override
  public boolean isGrouped() {
    return false;
  }

  @Override
  public void propertyChange(PropertyChangeEvent e) {
    // Only "resetGC", fired by the GC-history panel, runs the reset command, and every other
    // property goes to the superclass.
    if (e.getPropertyName().equals("resetGC"))
      ((MainFrame) getFrame()).getCommandExecutor().execute(CommandType.RESET_GC_ALLOCATIONS);
    else
      super.propertyChange(e);
  }

  /**
   * A pause disables the toolbar components through updateEnabledState(false). A resume only
   * restarts the aggregation panel and leaves re-enabling to other callers.
   */
  @Override
  public void onPause() {
    super.onPause();
    aggregationPanel.setRunning(false);
    updateEnabledState(false);
  }

  @Override
  public void onResume() {
    super.onResume();
    aggregationPanel.setRunning(true);
  }

  /**
   * Drops the selection and the tree, analysis and summary state after the superclass reset.
   */
  @Override
  public void onReset() {
    super.onReset();
    selection = null;
    clearTreeState();
    treeSupport.reset();
    summaryPanel.clear();
  }

  @Override
  public void onDispose() {
    // The owned components are disposed before the superclass.
    treeSupport.reset();
    viewPanel.dispose();
    aggregationPanel.dispose();
    super.onDispose();
  }

  /**
   * The filter panel stays disabled while a snapshot is opening. Heap-walker actions are only ever
   * disabled here, because enabling them happens in updateTreeState.
   */
  public void updateEnabledState(boolean showToolbars) {
    boolean updating = ((MainFrame) getFrame()).getController().isOpeningSnapshot();
    filterPanel.setEnabled(!updating && showToolbars);
    if (!showToolbars)
      actions.setEnabled(false);
    aggregationPanel.setEnabled(showToolbars);
  }

  public AllocationTreeView buildTreeModel(ActionNode node, List<MethodInfo> roots,
      ViewActionOptions options) {
    // This local filter is the controller's ViewFilter and shadows the AllocationFilter field,
    // which is read via getFilter().
    ViewFilter filter = ((MainFrame) getFrame()).getController().getViewFilter();
    SessionManager<?> panel = getContentPanel();

    // The grouping flag passed on is the inverse of isFlatView(), and the hidden nodes and tree
    // state come from the content panel.
    return new AllocationTreeView(node, options, roots, getAggregationLevel(),
        getLivenessModeValue(), getSelection(),
        !isFlatView(), getFilter(), getSession().getSessionState(), getViewSettings(), filter,
        panel.getHiddenNodes(), panel.getTreeState(), getLabelProvider(), getDisplaySettings(),
        getRefreshInterval(), getFilter().getClassSelection(), getAllocationTreeMode());
  }

  public void fillAllocations(List<MethodInfo> entries) {
    // The entries are pushed to the roots selector using the current aggregation level.
    aggregationPanel.getRootsSelector().select(entries, getAggregationLevel());
  }

  public void fillDetails(ColumnSet columnSet) {
    aggregationPanel.getDetailsSelector().select(columnSet, getAggregationLevel());
  }

  @Override
  public void registerModes(List<ResultViewAction> actions) {
    actions.add(new LivenessEventAction(this, getViewContext()));
  }

  public void setSearchText(String fulltext) {
    aggregationPanel.getSearchSelector().select(fulltext);
  }

  public String getFilterText() {
    return aggregationPanel.getFilterText();
  }

  @Override
  public boolean isVisibleColumn(CallTreeEvent.Kind kind) {
    // Internal event kinds never get a visible column.
    return !kind.isInternal();
  }

  @Override
  public HotspotBase createNodeView(ActionNode node, List roots,
      ViewActionOptions options) {
    // Node views are built with the same tree model that buildTreeModel creates.
    return buildTreeModel(node, roots, options);
  }
}
