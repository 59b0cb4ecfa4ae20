/*
 * Base for call-tree views that take tree responses from the profiling session, turn them into a
 * CallTree model and show it as a tree table or a tree map, one view per thread selection inside a
 * TreePanel. Data arrives in onResponse, which hands it to helper tasks. updateTree* goes through
 * rebuildTree, which builds the model and schedules TreeRebuildTask. applyModel, reached through
 * the static accessor at the end, installs the model and restores expansion, selection, the
 * quick-search match and the tree-map drill root. ThreadTreeMemento objects record thread
 * selection, aggregation level, view mode and expansion for the undo/redo history. The container,
 * actions and search controller are created in onInit, so methods that touch them need onInit to
 * have run first.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.JTreeUtils;
import com.welneria.framework.gui.ProgressDialog;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.hyperlink.Hyperlink;
import com.welneria.framework.gui.hyperlink.HyperlinkEvent2;
import com.welneria.framework.gui.hyperlink.HyperlinkListener2;
import com.welneria.framework.gui.quicksearch.Highlighter;
import com.welneria.framework.gui.quicksearch.QuickSearchController;
import com.welneria.framework.gui.quicksearch.SearchHost;
import com.welneria.framework.gui.quicksearch.QuickSearchMode;
import com.welneria.framework.gui.quicksearch.SearchableTree;
import com.welneria.framework.gui.hover.HoverTree;
import com.welneria.framework.gui.treemap.TreeMapComponent;
import com.welneria.framework.gui.treemap.TreeMapNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.zendeno.settings.HelpTopic;
import com.zendeno.session.view.Metric;
import com.zendeno.chart.options.UnitFamily;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.command.ListCommand;
import com.zendeno.core.comm.command.MethodIdsCommand;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.SizedTreeResponse;
import com.zendeno.core.comm.response.TreeResponse;
import com.zendeno.core.model.CallNode2;
import com.zendeno.core.model.CallNodeData2;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.core.model.ProbeSample;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.SnapshotView;
import com.zendeno.frontend.export.CallSiteItem;
import com.zendeno.frontend.export.ExecutionSiteItem;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.threads.selector.ThreadSelection;
import com.zendeno.frontend.tree.ExpansionDialog;
import com.zendeno.frontend.tree.SortableTreeTable;
import com.zendeno.frontend.tree.AbstractSortableTreeTable;
import com.zendeno.frontend.tree.SortMenuBuilder;
import com.zendeno.frontend.tree.action.TreeActionTarget;
import com.zendeno.frontend.tree.view.TreeViewMode;
import com.zendeno.frontend.tree.view.TreeViewPanel;
import com.zendeno.frontend.view.tree.treemap.controls.TreeMapController;
import com.zendeno.frontend.view.tree.treemap.controls.TreeMapFooter;
import com.zendeno.frontend.view.tree.treemap.controls.TreeMapHeader;
import com.zendeno.frontend.view.tree.treemap.controls.TreeMapLegend;
import com.zendeno.frontend.views.BaseView;
import com.zendeno.frontend.views.ViewKeys;
import com.zendeno.frontend.views.common.calltree2.actions.ShowHiddenAction;
import com.zendeno.frontend.views.common.calltree2.actions.AddExceptionalMethodAction;
import com.zendeno.frontend.views.common.calltree2.actions.AddMethodTriggerAction;
import com.zendeno.frontend.views.common.calltree2.actions.HideSelectedAction;
import com.zendeno.frontend.hiddenelements.ElementItem;
import com.zendeno.frontend.hiddenelements.HiddenElementsDialog;
import com.zendeno.frontend.hiddenelements.HiddenElementKey;
import com.zendeno.frontend.filtermenu.AddFilterMenu;
import com.zendeno.frontend.i.a.table.ValueFormatter;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class AbstractCallTreeView extends AbstractSortableTreeTable implements SearchHost, HyperlinkListener2, ResponseListener, ViewKeys {
  /**
   * Property key that applyProperties reads when exporting; it matches the name of the
   * command-line option below.
   */
  protected static final String EXPAND_BACKTRACES_KEY = "expandbacktraces";
  /**
   * Command-line option for the same setting, taking true or false; addFormatOption does not add
   * it in this class.
   */
  protected static CliOption EXPAND_BACKTRACES_OPTION = new CliOption("expandbacktraces",
                                                                          "true|false",
                                                                          "Expand backtraces in HTML or XML format. The default value is \"false\".");
  /**
   * Property key for the export view mode, read by validateSettings and named in the size options'
   * help text.
   */
  private static final String VIEW_MODE_KEY = "viewmode";
  /**
   * Its allowed values are all TreeViewMode values joined with pipes; addFormatOption offers it
   * only when hasViewModeSource is true.
   */
  private static CliOption VIEW_MODE_OPTION = new CliOption(VIEW_MODE_KEY,
                                                                        joinPipe(TreeViewMode.values()),
                                                                        "Selects the view mode for the export. The default value is \"tree\".");


  static final char[] OPEN_PARENTHESIS = {'('};

  /**
   * Holds one CallTreeController per thread selection (see switchView in setThreadSelection);
   * getCurrentView can return null, which several methods check for.
   */
  TreePanel container;
  /**
   * Maps TreePaths from an old model onto a rebuilt one, so that expansion, selection and the
   * tree-map root survive a rebuild.
   */
  private CallTreePathResolver pathMapper;
  /**
   * True only while refreshTable reapplies the current model through applyModel; read through
   * isRefreshing.
   */
  boolean refreshing = false;
  private AddMethodTriggerAction hotSpotFilter;
  private AddExceptionalMethodAction hotSpotView;
  private TreeMapHeader viewFilter;
  private TreeMapFooter viewSorter;
  private TreeMapController viewGrouper;
  private TreeMapLegend viewLabeler;
  /**
   * Set from createNodeComparator in onInit; while it is null, sortRootChildren keeps the
   * builder's order.
   */
  private NodeComparator nodeComparator;
  /**
   * Quick-search controller, created in onInit; it drives onSearchStart, search and onSearchEnd.
   */
  QuickSearchController treeSelection;
  /**
   * Path of the current quick-search match; applyModel tries to select it again in a new model and
   * clears it when it can't be matched at the same depth.
   */
  TreePath restorePath;
  /**
   * While true, search only stores the new text and does not hand another request to the search
   * thread; onClear resets it.
   */
  boolean updatePending = false;
  /**
   * Set to false when a search starts and to true when it ends.
   */
  boolean stopped = false;
  String searchText;
  /**
   * Background search thread, started lazily by the first search and reused afterwards.
   */
  QuickSearchThread searchThread;
  /**
   * Event id of the latest tree request; onResponse treats only a response with this id as the
   * tree result, and onClear sets it to -1.
   */
  protected int lastRequestId;
  ProgressDialog progressDialog;
  private AddFilterMenu exportTab;
  private TreeActionTarget sourceTab;
  private ShowHiddenAction hideButtonAction;
  private HiddenElementsDialog hiddenNodesDialog;
  private JButton hideButton;
  private TableColumn durationColumn;
  /**
   * Path to select after the next model is applied; applyModel resolves it against the new model
   * and clears it, and getSelectedData counts it as expanded.
   */
  private TreePath pendingSelectionPath;
  /**
   * View captured in setThreadSelection before switching; the next applyModel reads selection from
   * its tree and then clears it, so it is used once.
   */
  private CallTreeController forcedTree;
  List selectedItems;
  /**
   * State to restore on the next applyModel: its expanded and hidden paths replace the tree's own,
   * and it is consumed there.
   */
  private ThreadTreeMemento pendingState;
  /**
   * Path from the last call-site or execution-site link; fillState stores it instead of the
   * selection once and clears it.
   */
  private TreePath pendingPath;
  /**
   * Undo/redo history of view states; its actions appear in the menu and toolbar only when
   * hasExtraColumns is true.
   */
  private CallTreeHistoryType dataHandler;
  /**
   * Memento of the current view parameters (thread selection, aggregation level, view mode); it is
   * replaced when a session starts.
   */
  private ThreadTreeMemento currentState;
  /**
   * True only while runRunnable is executing a task.
   */
  private boolean runningRunnable;
  private ItemPickerDialog selectionDialog;


  /**
   * Passes the base view's own data source as the icon resources argument.
   */
  public AbstractCallTreeView(BaseView iconResources) {
    this(iconResources, iconResources.getDataSource());
  }

  /**
   * Registers this view for both TreeResponse and SizedTreeResponse messages, so onResponse
   * receives them from now on; the container is built later in onInit. The session must be a
   * FrontendFrame because of the cast.
   */
  public AbstractCallTreeView(BaseView baseView, IconResources iconResources) {
    super(baseView, iconResources);
    pathMapper = new CallTreePathResolver();
    dataHandler = new CallTreeHistoryType();
    currentState = createDataHandler();
    ProfilingSessionController sessionControl = ((FrontendFrame) getSession()).getSessionControl();
    sessionControl.addMessageHandler(TreeResponse.class, this);
    sessionControl.addMessageHandler(SizedTreeResponse.class, this);
  }

  public SnapshotView getFrontendSettings() {
    return ((FrontendFrame) getSession()).getSessionView();
  }

  public AddMethodTriggerAction getHotSpotFilter() {
    return hotSpotFilter;
  }

  public AddExceptionalMethodAction getHotSpotView() {
    return hotSpotView;
  }

  /**
   * Returns the AddFilterMenu created in createActions.
   */
  public AddFilterMenu getSourceTab() {
    return exportTab;
  }

  /**
   * Returns the HideSelectedAction, which is null unless hasHideButton is true.
   */
  public TreeActionTarget getViewTab() {
    return sourceTab;
  }

  /**
   * Null unless hasHideButton was true when createActions ran.
   */
  public ShowHiddenAction getHideAction() {
    return hideButtonAction;
  }

  @Override
  public TreeMapComponent getTreeMap() {
    // Reads the tree-map component from the settings panel of the current view.
    return container.getCurrentView().getSettings();
  }

  @Override
  public TreeMapHeader getTreeMapHeader() {
    return viewFilter;
  }

  @Override
  public TreeMapFooter getTreeMapFooter() {
    return viewSorter;
  }

  @Override
  public TreeMapController getTreeMapOverlay() {
    return viewGrouper;
  }

  @Override
  public TreeMapLegend getTreeMapLegend() {
    return viewLabeler;
  }

  @Override
  protected void storeOptions(ReportFormat reportFormat) {
    super.storeOptions(reportFormat);
    if (isEntireTree()) {
      progressDialog = new ProgressDialog(getHostWindow(), "ZendeNo", false, "Fetching entire tree ...", null, false, new CallTreeRefreshTask(this), null);
      progressDialog.setVisible(true);
    }
  }

  @Override
  public void onHyperlinkEvent(HyperlinkEvent2 hyperlinkEvent2) {
    // Any running quick search is stopped before following the link, and the link's value must be
    // a TreePath.
    getSearchController().stopSearch();
    boolean attached = ((FrontendFrame) getSession()).getSessionControl().isRunning();
    Hyperlink hyperlink = hyperlinkEvent2.getHyperlink();
    TreePath path = (TreePath) hyperlinkEvent2.getValue();
    // Both site kinds need a running session; otherwise a message of type 2, which is
    // JOptionPane.WARNING_MESSAGE, is shown and nothing is navigated.
    if (hyperlink instanceof CallSiteItem) {
      if (attached) {
        showCallSites((CallSiteItem) hyperlink, path);
      } else {
        FrontendUtil.showMessage(this, "Call sites can only be shown while attached to the profiled JVM.", 2);
      }
    } else if (hyperlink instanceof ExecutionSiteItem) {
      if (attached) {
        showExecutionSites((ExecutionSiteItem) hyperlink, path);
      } else {
        FrontendUtil.showMessage(this, "Execution sites can only be shown while attached to the profiled JVM.", 2);
      }
    }
  }

  /**
   * In this class it only remembers the path, so the next fillState records it as the selected
   * item path.
   */
  protected void showCallSites(CallSiteItem callSiteItem, TreePath path) {
    pendingPath = path;
  }

  /**
   * Sites are looked up first in this session with time 0. When none are found, every open session
   * is queried with this session's start time, and the sessions with results are offered. If none
   * qualify, a warning is shown. If the user cancels the choice, nothing happens. picked stays
   * null when this session had the sites itself.
   */
  protected void showExecutionSites(ExecutionSiteItem executionSiteItem, TreePath path) {
    List list = findExecutionSites(executionSiteItem, ((FrontendFrame) getSession()).getSessionControl(), 0);
    FrontendFrame picked = null;
    if (list.size() == 0) {
      List applicableSessions = Lists.newArrayList();
      long time = ((FrontendFrame) getSession()).getSessionControl().getStartTime();
      Map siteMap = Maps.newHashMap();
      for (FrontendFrame frontendFrame : (List<FrontendFrame>) FrontendApplication.getInstance().getAllSessions()) {
        List sessionSites = findExecutionSites(executionSiteItem, frontendFrame.getSessionControl(), time);
        siteMap.put(frontendFrame, sessionSites);
        if (sessionSites.size() > 0) {
          applicableSessions.add(frontendFrame);
        }
      }
      if (applicableSessions.size() <= 0) {
        FrontendUtil.showMessage(this,
                "<html>The remote VM has not been profiled or is currently not open in ZendeNo<br/><br/>" +
                "If you open the snapshot or profile the remote VM, ZendeNo will be able to<br>" +
                "jump to the execution site in that window",
                JOptionPane.WARNING_MESSAGE);
        return;
      }
      picked = selectSession(applicableSessions);
      if (picked == null) {
        return;
      }
      list = (List) siteMap.get(picked);
    }
    showSites(list, path, picked);
  }

  /**
   * The command carries the current aggregation level, the item's site and the given time, and the
   * session controller returns the matching sites as a list.
   */
  private List findExecutionSites(ExecutionSiteItem executionSiteItem, ProfilingSessionController sessionControl, long time) {
    return sessionControl.requestExecutionSites(new MethodIdsCommand(getAggregationLevel(), executionSiteItem.getSite(), time));
  }

  /**
   * In this class it only remembers the path for the next fillState; the sites and the chosen
   * session are not used here.
   */
  protected void showSites(List sites, TreePath path, FrontendFrame picked) {
    pendingPath = path;
  }

  /**
   * A single candidate is returned without asking. Otherwise one reusable picker dialog is filled
   * and shown, and null means the user cancelled. Callers pass only non-empty lists.
   */
  protected FrontendFrame selectSession(List applicableSessions) {
    if (applicableSessions.size() == 1) {
      return (FrontendFrame) applicableSessions.get(0);
    }
    if (selectionDialog == null) {
      selectionDialog = new ItemPickerDialog(getHostWindow());
    }
    selectionDialog.setItems(applicableSessions);
    selectionDialog.setVisible(true);
    if (!selectionDialog.isCancelled()) {
      return (FrontendFrame) selectionDialog.getSelectedItem();
    }
    return null;
  }

  @Override
  protected boolean supportsEntireTree() {
    return true;
  }

  /**
   * isSortable returns false in this class, so this does nothing unless a subclass returns true.
   */
  protected void refreshIfNeeded() {
    if (isSortable()) {
      expandBacktraces();
    }
  }

  /**
   * With isSortable false, the search runs on the current view's tree, and only when that tree is
   * a SearchableTree; with no current view nothing starts.
   */
  @Override
  public void startQuickSearch() {
    if (isSortable()) {
      super.startQuickSearch();
    } else {
      CallTreeController view = container.getCurrentView();
      if (view == null) {
        return;
      }
      HoverTree tree = view.getTree();
      if (tree instanceof SearchableTree) {
        treeSelection.beginSearch(tree);
      }
    }
  }

  @Override
  public void onSearchStart() {
    // Marks the current tree as searching; the cast needs the current view's tree to be a
    // SearchableTree.
    stopped = false;
    ((SearchableTree) container.getCurrentView().getTree()).setSearchActive(true);
  }

  /**
   * Synchronized with the search thread. The newest text is always stored, but a request is queued
   * only when none is pending. awaitReady runs before the first setRequest, so the request is not
   * handed to a thread that is not ready yet. Always returns true.
   */
  @Override
  public synchronized boolean search(String text, QuickSearchMode mode) {
    searchText = text;
    if (!updatePending) {
      updatePending = true;
      treeSelection.startBlink();
      if (searchThread == null) {
        searchThread = new QuickSearchThread(this);
        searchThread.start();
        searchThread.awaitReady();
      }
      searchThread.setRequest(mode);
    }
    return true;
  }

  /**
   * Returns -1 when the node has no class information. Otherwise it sends a ListCommand built from
   * the base path plus the node's path, the depth limit and maxCount, where maxCount becomes 0 in
   * console mode, and returns the session's answer.
   */
  protected synchronized int countMatchingNodes(CallTreeNode parent, int maxCount, int maxDepth) {
    HeapClassData classInfo = parent.getClassInfo();
    if (classInfo == null) {
      return -1;
    }
    ListCommand listCommand = new ListCommand(buildPathEntries(parent, getBasePath()), maxDepth, ((FrontendApplication.getInstance().isConsoleMode()) ? 0 : maxCount));
    ProfilingSessionController sessionControl = ((FrontendFrame) getSession()).getSessionControl();
    return sessionControl.expandHotspotNode(listCommand);
  }

  protected void applyProperties(ReportFormat reportFormat, Properties props) {
    // Backtraces are only expanded for formats other than CSV and when the export option is set. The
    // default is false.
    if (reportFormat != CSV_FORMAT && readBoolean(props, EXPAND_BACKTRACES_KEY, false)) {
      expandBacktraces();
      // After the backtraces are requested, every node of the current tree is expanded so the
      // export contains the whole tree.
      expandAll(getContainer().getCurrentView().getTree());
    }
  }

  /**
   * Asks each top-level node of the current tree for its stack with zero arguments. If any answer
   * is positive, the whole session expands all backtraces once, rather than once per node. The
   * root must be a DefaultMutableTreeNode and its children CallTreeNodes.
   */
  protected void expandBacktraces() {
    CallTreeController treeView = getContainer().getCurrentView();
    DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeView.getTree().getModel().getRoot();
    int childCount = root.getChildCount();
    boolean needBackTraces = false;
    for (int i = 0; i < childCount; i++) {
      CallTreeNode node = (CallTreeNode) root.getChildAt(i);
      if (treeView.requestStack(node, 0, 0, false) > 0) {
        needBackTraces = true;
      }
    }
    if (needBackTraces) {
      ((FrontendFrame) getSession()).getSessionControl().expandAllBacktraces();
    }
  }

  @Override
  protected void addFormatOption(List options) {
    super.addFormatOption(options);
    options.add(AGGREGATION_METHODS_OPTION);
    if (hasViewModeSource()) {
      options.add(VIEW_MODE_OPTION);
      addSizeOptions(options, "tree map", "", " Only relevant if \"" + VIEW_MODE_KEY + "\" is set to \"" + TreeViewMode.TREE.getKey() + "\"." );
    }
  }

  /**
   * Needs restorePath to lie in the current tree and the cell renderer to be a Highlighter. Batch
   * mode wraps only makeVisible; after that the path is selected and scrolled to, and nodeChanged
   * repaints the matched node with its highlight.
   */
  private void scrollToSelection() {
    CallTreeController treeView = container.getCurrentView();
    JTree tree = treeView.getTree();
    Highlighter callTreeRenderer = (Highlighter) tree.getCellRenderer();
    callTreeRenderer.setSearch(treeSelection.getSearchText(), restorePath);
    container.setBatchMode(true);
    tree.makeVisible(restorePath);
    container.setBatchMode(false);
    tree.setSelectionPath(restorePath);
    tree.scrollPathToVisible(restorePath);
    treeView.getModel().nodeChanged((TreeNode) restorePath.getLastPathComponent());
  }

  @Override
  public void onSearchEnd() {
    stopped = true;
    CallTreeController treeView = container.getCurrentView();
    if (treeView != null) {
      JTree tree = treeView.getTree();
      ((Highlighter) tree.getCellRenderer()).clearSearch();
      if (restorePath != null) {
        treeView.getModel().nodeChanged((TreeNode) restorePath.getLastPathComponent());
      }
      restorePath = null;
      ((SearchableTree) tree).setSearchActive(false);
    } else {
      restorePath = null;
    }
  }

  protected boolean isSearchRunning() {
    // Reports whether the quick-search controller is active; updateTreeWithOptions checks it
    // before a rebuild.
    return treeSelection.isActive();
  }

  @Override
  public void onClose() {
    super.onClose();
    // After the base close, any selection held by the container is cleared.
    container.clearSelection();
  }

  @Override
  public void onClear() {
    super.onClear();
    container.reset();
    updatePending = false;
    lastRequestId = -1;
    forcedTree = null;
    refreshAllTrees();
  }

  @Override
  public void onSessionStart() {
    container.setRootText("expecting data, please wait ...", SnapshotView.expectingIcon);
    currentState = createDataHandler();
    dataHandler.clear();
  }

  public void onProcessTerminated() {
    container.setRootText("No data was received because the profiled JVM has terminated", SnapshotView.detachedIcon);
  }

  /**
   * Only records the current aggregation level in the memento.
   */
  public void requestData() {
    currentState.updateAggregationLevel(getAggregationLevel());
  }

  @Override
  public void onRefresh() {
    currentState.updateTreeViewMode(getViewModeSource().getSelectedMode());
    super.onRefresh();
  }

  /**
   * Factory for mementos; the constructor and onSessionStart use it.
   */
  protected ThreadTreeMemento createDataHandler() {
    return new ThreadTreeMemento(this);
  }

  public ThreadTreeMemento getDataHandler() {
    return currentState;
  }

  /**
   * Returns the undo/redo history, not the pendingState field.
   */
  protected CallTreeHistoryType getPendingState() {
    return dataHandler;
  }

  public void refreshDataHandler() {
    dataHandler.clear();
  }

  protected void setSelectedItems(List selectedItems) {
    this.selectedItems = selectedItems;
  }

  public void setPendingState(ThreadTreeMemento pendingState) {
    this.pendingState = pendingState;
  }

  /**
   * The first call seeds the memento with all three parameters. forcedTree is captured before
   * switchView only if none is set and includes returns true for the memento's stored selection,
   * so the next applyModel reads selection from the view shown before. The refresh is then
   * scheduled through RefreshTreeTask.
   */
  public void setThreadSelection(ThreadSelection threadSelection) {
    if (currentState.getThreadSelection() == null) {
      initThreadSelection(threadSelection);
    }
    currentState.updateThreadSelection(threadSelection);
    if (forcedTree == null) {
      if (threadSelection.includes(currentState.getThreadSelection())) {
        forcedTree = container.getCurrentView();
      }
    }
    container.switchView(threadSelection);
    FrontendUtil.invokeSafely(new RefreshTreeTask(this));
  }

  /**
   * Seeds thread selection, aggregation level and view mode together, so the memento is complete
   * from its first use.
   */
  protected void initThreadSelection(ThreadSelection threadSelection) {
    currentState.updateThreadSelection(threadSelection);
    currentState.updateAggregationLevel(getAggregationLevel());
    currentState.updateTreeViewMode(getViewMode());
  }

  protected void applyThreadSelection(ThreadSelection threadSelection) {
    setThreadSelection(threadSelection);
  }

  /**
   * Runs ExpandNodeTask for the given state on the calling thread, flagged through runRunnable.
   */
  protected final void runWithState(ThreadTreeMemento entry) {
    runRunnable(new ExpandNodeTask(this, entry));
  }

  /**
   * The flag is reset in finally, so isRunningRunnable does not stay true when the task throws.
   */
  protected void runRunnable(Runnable task) {
    runningRunnable = true;
    try {
      task.run();
    } finally {
      runningRunnable = false;
    }
  }

  /**
   * forcedTree is cleared after applyThreadSelection, which may have set it, so the restored state
   * does not take selection from the view shown before. Grouping and view mode are applied after
   * that.
   */
  protected void applyState(ThreadTreeMemento state) {
    applyThreadSelection(state.getThreadSelection());
    forcedTree = null;
    setGroupingType(state.getAggregationLevel());
    getViewModeSource().setSelectedMode(state.getTreeViewMode());
  }

  public boolean isRunningRunnable() {
    return runningRunnable;
  }

  /**
   * The show-hidden action and button are enabled and visible only when the current view has at
   * least one hidden element. The guard matters because both exist only when hasHideButton is
   * true.
   */
  private void updateButtons() {
    if (hasHideButton()) {
      CallTreeController treeView = container.getCurrentView();
      boolean hidden = treeView != null && treeView.getTriggers().size() > 0;
      hideButtonAction.setEnabled(hidden);
      hideButton.setVisible(hidden);
    }
  }

  /**
   * Hook with an empty body in this class.
   */
  public void onTreeRefreshed(boolean refreshed, JTree tree) {
  }

  @Override
  public synchronized void onResponse(ResponseEvent event) {
    ProfilingData response = event.getResponse();
    if (container.getCurrentView() != null && response instanceof TreeResponse) {
      if (response.getEventId() == lastRequestId) {
        SwingUtilities.invokeLater(new ResultApplyTask(this, response));
      } else {
        FrontendUtil.invokeSafely(new SearchResultTask(this, response));
      }
    }
  }

  public synchronized void updateTree(CallNode2 root) {
    // Same as updateTreeWithOptions without expanding the selection and without items to select.
    updateTreeWithOptions(root, false, null);
  }

  public synchronized void updateTreeAndSelect(CallNode2 root, List selectedItems) {
    // Same as updateTreeWithOptions, selecting nodes that match the given item path.
    updateTreeWithOptions(root, false, selectedItems);
  }

  public synchronized void updateTreeWithOptions(CallNode2 root, boolean expandSelection, List selectedItems) {
    // A running quick search is stopped before the rebuild, which is done against whichever view
    // is current at this moment.
    if (isSearchRunning()) {
      treeSelection.stopSearch();
    }
    CallTreeController activeTree = container.getCurrentView();
    rebuildTree(activeTree, root, expandSelection, selectedItems);
    // A null root clears the tree (buildModel leaves it empty); there is no stack to show.
    if (root != null) {
      activeTree.showStack(root);
    }
  }

  @Override
  public synchronized void refreshTable() {
    CallTreeController treeView = container.getCurrentView();
    SortableTreeTable treeTable = (SortableTreeTable) treeView.getTree();
    CallTree callTree = (CallTree) treeTable.getModel();
    refreshing = true;
    applyModel(treeView, callTree, false, null);
    refreshing = false;
  }

  /**
   * In tree-map mode it returns the data node of the current drill root, or null when there is
   * none. Otherwise it merges all expanded paths, plus any pending selection path, into one
   * CallNode2 tree under a root with null data. For example, paths root-A-B and root-A-C give
   * root, A, then B and C. It returns null when there are no paths.
   */
  public CallNode2 getSelectedData() {
    CallTreeController treeView = getActiveTree();
    if (treeView == null) {
      return null;
    }
    if (treeView.getModel().isTreeMap()) {
      TreeMapNode currentRoot = treeView.getSettings().getCurrentRoot();
      if (currentRoot == null) {
        return null;
      }
      return ((CallTreeNode) currentRoot).getCallNode().getNode();
    } else {
      List expandedPaths = JTreeUtils.getExpandedPaths(treeView.getTree(), getBasePath());
      if (pendingSelectionPath != null) {
        expandedPaths.add(pendingSelectionPath);
      }
      if (expandedPaths.size() == 0) {
        return null;
      }
      CallNode2 root = new CallNode2(new CallNodeData2(null));
      for (TreePath path : (List<TreePath>) expandedPaths) {
        addPathToData(root, path);
      }
      return root;
    }
  }

  /**
   * Prefers the view captured by setThreadSelection until applyModel clears it.
   */
  protected CallTreeController getActiveTree() {
    return (forcedTree != null) ? forcedTree : container.getCurrentView();
  }

  @Override
  public void expandNode(DefaultMutableTreeNode node) {
    if (!(node instanceof CallTreeNode) || !((FrontendFrame) getSession()).getSessionControl().isRunning()) {
      super.expandNode(node);
      return;
    }
    if (showExpansionDialog()) {
      CallTreeNode treeNode = (CallTreeNode) node;
      ExpansionThresholdPanel expansionPanel = getExpansionThresholdPanel();
      container.getCurrentView().requestStack(treeNode, expansionPanel.getDialogTitle(), expansionPanel.buildDepthPanel(), true);
    }
  }

  @Override
  protected ExpansionDialog createExpansionDialog() {
    return ExpansionThresholdPanel.create(this);
  }

  protected ExpansionThresholdPanel getExpansionThresholdPanel() {
    return (ExpansionThresholdPanel) super.getExpansionDialog();
  }

  @Override
  public void expandNodes(DefaultMutableTreeNode node, int levels, int startLevel) {
    // Starts the recursion with a threshold of 0, so a child is expanded only when its ratio to
    // the parent's total time is above zero.
    expandNodesRecursive(node, levels, 0, startLevel);
  }

  /**
   * The level is increased before it is compared. Starting at level 0 with maxLevels 2, the node
   * is expanded, its children are visited at level 1, and each child expands itself and stops at
   * level 2. Max(...,1) avoids dividing by zero when the parent's total is 0. For example,
   * threshold 50 gives 0.05, so a child with 60 of 1000 is expanded and one with 40 is not.
   */
  public void expandNodesRecursive(DefaultMutableTreeNode node, int maxLevels, int threshold, int level) {
    TreePath treePath = new TreePath(node.getPath());
    container.setBatchMode(true);
    container.getCurrentView().getTree().expandPath(treePath);
    level++;
    if (level < maxLevels) {
      int childCount = node.getChildCount();
      // the threshold is given in tenths of a percent
      double percentage = (double) threshold / 1000;
      for (int i = 0; i < childCount; i++) {
        DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
        if (child instanceof CallTreeNode && node instanceof CallTreeNode) {
          CallTreeNode callTreeNode = (CallTreeNode) child;
          double childRatio = 1. * callTreeNode.getTotalTime() / Math.max(((CallTreeNode) node).getTotalTime(), 1);
          if (childRatio > percentage) {
            expandNodesRecursive(child, maxLevels, threshold, level);
          }
        }
      }
    }
    container.setBatchMode(false);
  }

  public TreePanel getContainer() {
    return container;
  }

  /**
   * Capacity is the path length minus the root, or minus both roots when a base path is given. For
   * example, for a node path root-A-B with no base path, the entries are A then B. Entries stop at
   * the first node that has no method id.
   */
  public List buildPathEntries(CallTreeNode node, TreePath basePath) {
    TreeNode[] path = node.getPath();
    List list;
    if (basePath == null) {
      list = new ArrayList(path.length - 1);
      addPathEntries(path, list);
    } else {
      list = new ArrayList(path.length + basePath.getPathCount() - 2);
      addPathEntries(basePath.getPath(), list);
      addPathEntries(path, list);
    }
    return list;
  }

  public boolean isRefreshing() {
    return refreshing;
  }

  public boolean isSupported() {
    return true;
  }

  @Override
  public boolean isSortable() {
    return false;
  }

  @Override
  public DefaultTableColumnModel createColumnModel(SortableTreeTable treeTable) {
    DefaultTableColumnModel columnModel = buildColumnModel(treeTable);
    int idx = columnModel.getColumnCount();
    if (treeTable != null && hasDurationColumn()) {
      TableColumn extraColumn = new TableColumn(idx++);
      extraColumn.setHeaderValue(getDurationColumnTitle());
      extraColumn.setPreferredWidth(85);
      extraColumn.setMinWidth(50);
      extraColumn.setCellRenderer(new NumberFormatter2());
      columnModel.addColumn(extraColumn);
    }
    durationColumn = new TableColumn(idx++);
    durationColumn.setHeaderValue(getColumnTitle());
    durationColumn.setPreferredWidth(85);
    durationColumn.setMinWidth(50);
    durationColumn.setCellRenderer(new ValueFormatter());
    columnModel.addColumn(durationColumn);

    return columnModel;
  }

  @Override
  protected JTree getTree() {
    CallTreeController treeView = container.getCurrentView();
    if (treeView != null) {
      return treeView.getTree();
    }
    return null;
  }

  /**
   * Null when the container has no current view.
   */
  public TreeViewPanel getActiveTreeModel() {
    CallTreeController treeView = container.getCurrentView();
    if (treeView != null) {
      return treeView.getSettings();
    }
    return null;
  }

  protected boolean hasDurationColumn() {
    return false;
  }

  @Override
  public abstract GroupingType getAggregationLevel();

  public abstract void setGroupingType(GroupingType groupingType);

  public abstract Metric getSnapshotStore();

  /**
   * Also used by pruneForTreeMap to create the pinned child that carries inherent time.
   */
  public abstract CallTreeNode createNode(CallNodeData2 callNode, CallTree callTree);

  protected abstract String getColumnTitle();

  protected abstract boolean isSourceEnabled();

  protected abstract boolean hasHideButton();

  protected abstract com.zendeno.frontend.d.b.panels.CallTree createFilter();

  /**
   * Called after the hidden-element list changes in hideNodes and showHiddenElements; empty in
   * this class.
   */
  protected void onHiddenChanged() {
  }

  protected String getDurationColumnTitle() {
    return "Average";
  }

  protected QuickSearchController getSearchController() {
    return treeSelection;
  }

  protected boolean supportsAutoExpand() {
    return true;
  }

  @Override
  protected String getTitle3() {
    return "Hot spot";
  }

  protected NodeComparator createNodeComparator() {
    return null;
  }

  /**
   * This value and getThreshold2 are passed to TreeNodeBuilder in buildModel.
   */
  protected boolean isCompactMode() {
    return false;
  }

  protected float getThreshold2() {
    return 0.f;
  }

  /**
   * The hide and show-hidden actions are created only when hasHideButton is true. Their other uses
   * in this class are guarded by the same check.
   */
  protected void createActions() {
    hotSpotFilter = new AddMethodTriggerAction(this);
    hotSpotView = new AddExceptionalMethodAction(this);
    exportTab = new AddFilterMenu(this);
    if (hasHideButton()) {
      sourceTab = new HideSelectedAction(this);
      hideButtonAction = new ShowHiddenAction(this);
    }
    viewFilter = new TreeMapHeader(this);
    viewSorter = new TreeMapFooter(this);
    viewGrouper = new TreeMapController(this);
    viewLabeler = new TreeMapLegend(this);
  }

  @Override
  protected void configureMenu(MenuBuilder menuBuilder) {
    menuBuilder.addAction(hotSpotFilter, MenuBuilder.PRIORITY_HIGH);
    menuBuilder.addAction(hotSpotView, MenuBuilder.PRIORITY_HIGH);
    if (hasExtraColumns()) {
      menuBuilder.addSeparator(MenuBuilder.PRIORITY_HIGH);
      menuBuilder.addAction(dataHandler.getUndoAction(), MenuBuilder.PRIORITY_HIGH);
      menuBuilder.addAction(dataHandler.getRedoAction(), MenuBuilder.PRIORITY_HIGH);
    }
    if (hasHideButton()) {
      menuBuilder.addSeparator(MenuBuilder.PRIORITY_HIGH);
      menuBuilder.addAction(exportTab, MenuBuilder.PRIORITY_HIGH);
      menuBuilder.addAction(sourceTab, MenuBuilder.PRIORITY_HIGH);
      menuBuilder.addAction(hideButtonAction, MenuBuilder.PRIORITY_HIGH);
    }
    menuBuilder.addSeparator(MenuBuilder.PRIORITY_HIGH + 1);
    super.configureMenu(menuBuilder);
  }

  @Override
  protected void onInit() {
    super.onInit();
    createActions();
    container = createContainer();
    nodeComparator = createNodeComparator();
    treeSelection = new QuickSearchController(this);
  }

  @Override
  protected void layoutPanel() {
    // The container fills the center of the content panel.
    super.layoutPanel();
    JPanel contentPanel = getContentPanel();
    contentPanel.setLayout(new BorderLayout());
    contentPanel.add(container, BorderLayout.CENTER);
  }

  // For the tree map, nodes without call data are dropped and nodes with a significant
  // inherent time get a pinned child that represents that time.
  protected void pruneForTreeMap(CallTree model) {
    // Does nothing outside tree-map mode.
    if (getViewMode() != TreeViewMode.TREE_MAP) {
      return;
    }
    DefaultMutableTreeNode treeRoot = (DefaultMutableTreeNode) model.getRoot();
    Enumeration en = treeRoot.depthFirstEnumeration();
    // Nodes are collected first and removed after the enumeration, because removing them while
    // enumerating would change the tree being walked.
    final Set toRemove = new HashSet();
    final Set toSummarize = new HashSet();
    while (en.hasMoreElements()) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) en.nextElement();
      if (node == treeRoot) {
        continue;
      }
      if (!(node instanceof CallTreeNode)) {
        toRemove.add(node);
        continue;
      }
      CallTreeNode treeNode = (CallTreeNode) node;
      CallNodeData2 callNode = treeNode.getCallNode();
      if (callNode == null || callNode == CallNode2.emptyData || callNode.getNodeId() == 0) {
        toRemove.add(node);
        continue;
      }
      // Pinning needs inherent time strictly above 5% of total. For example, a node with total
      // 1000 and inherent 60 gets a child worth 60, while inherent 50 does not.
      if (!treeNode.isLeaf() && !toRemove.contains(node) && treeNode.getInherentTime() > 0.05 * treeNode.getTotalTime()) {
        toSummarize.add(treeNode);
      }
    }
    for (Iterator iterator = toRemove.iterator(); iterator.hasNext(); ) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) iterator.next();
      DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
      // Removing a node also removes its subtree; descendants that were listed as well are removed
      // from their already detached parents.
      if (parent != null) {
        parent.remove(node);
      } else {
        System.out.println("no parent for " + node);
      }
    }
    for (Iterator iterator = toSummarize.iterator(); iterator.hasNext(); ) {
      CallTreeNode treeNode = (CallTreeNode) iterator.next();
      // The pinned child copies the node's data with its value set to the inherent time, and it is
      // inserted first among the children.
      CallNodeData2 data = treeNode.getCallNode().copy();
      data.setValue(treeNode.getInherentTime());
      CallTreeNode child = createNode(data, model);
      child.setPinned(true);
      treeNode.insert(child, 0);
    }
  }

  /**
   * Null means buildPathEntries uses only the node's own path.
   */
  protected TreePath getBasePath() {
    return null;
  }

  protected TreePanel createContainer() {
    return new TreePanel(this);
  }

  @Override
  protected SortMenuBuilder createMenuBuilder() {
    return new SortMenuBuilder(this);
  }

  protected CallTreePathResolver getPathMapper() {
    return pathMapper;
  }

  /**
   * Hook that receives the new model and its builder; the builder is null when the root was null.
   */
  protected void onTreeBuilt(CallTree model, TreeNodeBuilder builder) {
  }

  /**
   * Synchronized. The model is built on the calling thread, and TreeRebuildTask is scheduled
   * through invokeSafely to install it.
   */
  synchronized protected void rebuildTree(CallTreeController treeView, CallNode2 root, boolean expandSelection, List selectedItems) {
    CallTree callTree = buildModel(root, treeView);
    FrontendUtil.invokeSafely(new TreeRebuildTask(this, treeView, callTree, expandSelection, selectedItems));
  }

  protected boolean isCustomModel() {
    return false;
  }

  /**
   * Applies units only to views whose tree is a SortableTreeTable.
   */
  protected void refreshAllTrees() {
    for (CallTreeController view : (Collection<CallTreeController>) getContainer().getTreeViews()) {
      HoverTree tree = view.getTree();
      if (tree instanceof SortableTreeTable) {
        setUnits((SortableTreeTable) tree);
      }
    }
  }

  /**
   * Does nothing without a snapshot store. The renderer must be a MetricTreeTableRenderer, and its
   * column formatter gets the same unit family when it has one.
   */
  protected void setUnits(SortableTreeTable treeTable) {
    Metric snapshotStore = getSnapshotStore();
    if (snapshotStore == null) {
      return;
    }
    UnitFamily units = snapshotStore.getTimeScale();
    treeTable.applyData(units);
    MetricTreeTableRenderer tableRenderer = ((MetricTreeTableRenderer) treeTable.getRenderer());
    NumberFormatter2 formatter = tableRenderer.getColumnRenderer();
    if (formatter != null) {
      formatter.setContext(units);
    }
  }

  /**
   * Starts at index 1 to skip the root, and each node's flags are stored as its line. A node
   * without a method id ends the list, so later nodes on the path are dropped.
   */
  private void addPathEntries(Object[] path, List list) {
    for (int i = 1; i < path.length; i++) {
      CallTreeNode node = (CallTreeNode) path[i];
      MethodInfo2 methodInfo = node.getMethodInfo();
      short sourceLine = node.getFlags();
      if (methodInfo == null || methodInfo.getId() == null) {
        break;
      }
      list.add(new ProbeSample(methodInfo.getId(), sourceLine));
    }
  }

  /**
   * A null root yields an empty model and a null builder. Otherwise the builder walks the root
   * with the compact mode, the threshold and the given view's hidden-element list.
   */
  private CallTree buildModel(CallNode2 root, CallTreeController treeView) {
    CallTree callTree = container.createModel();
    TreeNodeBuilder provider = null;
    if (root != null) {
      provider = new TreeNodeBuilder(this, callTree, null, true, isCompactMode(), getThreshold2(), treeView.getTriggers());
      root.accept(provider);
    }
    onTreeBuilt(callTree, provider);
    return callTree;
  }

  protected void cleanupView() {
    // Marks the current view as not expanded; applyModel sets it back to true.
    getContainer().getCurrentView().setExpanded(false);
  }

  private void applyModel(CallTreeController treeView, CallTree callTree, boolean expandSelection, List selectedItems) {
    // The header is refreshed on every apply because getColumnTitle is read again each time.
    if (durationColumn != null) {
      durationColumn.setHeaderValue(getColumnTitle());
    }
    // Tree-map pruning happens before sorting and before the model is installed.
    pruneForTreeMap(callTree);
    // A forced view is used once and then cleared. When it differs from the target view, its
    // expansion state is not copied, and only its selection is taken.
    boolean forced = (forcedTree != null && forcedTree != treeView);
    HoverTree tree = (forcedTree != null) ? forcedTree.getTree() : treeView.getTree();
    forcedTree = null;
    List<TreePath> expandedNodes = null;
    List<TreePath> collapsedNodes = null;
    TreePath[] selectedNodes = null;
    // A pending state overrides both expansion sources and is consumed. In that case no selection
    // paths are restored.
    if (pendingState != null) {
      expandedNodes = pendingState.getExpandedNodes();
      collapsedNodes = pendingState.getHiddenNodes();
      pendingState = null;
    } else {
      if (!forced) {
        expandedNodes = JTreeUtils.getExpandedPaths(tree);
        collapsedNodes = JTreeUtils.getCollapsedChildPaths(tree);
      }
      // getSelectionPaths may move a selection off a node that will be hidden.
      selectedNodes = getSelectionPaths(tree);
    }
    callTree = sortRootChildren(callTree);
    treeView.setModel(callTree);
    JTree jTree = treeView.getTree();
    // With expandSelection true, restoring expansion, the search match and the selection paths is
    // skipped.
    if (!expandSelection) {
      JTreeUtils.resolvePaths(jTree, collapsedNodes, pathMapper, new TreePathExpander(this));
      container.setBatchMode(true);
      JTreeUtils.expandPaths(jTree, expandedNodes, pathMapper);
      container.setBatchMode(false);
      if (restorePath != null) {
        TreePath path = JTreeUtils.selectPath(jTree, restorePath, pathMapper);
        // The match is kept only if the resolved path has the same depth. For example, an old path
        // with 4 components that maps onto 3 is dropped, and the blink stops.
        if (path != null && restorePath.getPathCount() == path.getPathCount()) {
          restorePath = path;
          scrollToSelection();
        } else {
          restorePath = null;
          treeSelection.stopBlink(false);
        }
      } else if (selectedItems == null) {
        JTreeUtils.expandPaths(jTree, selectedNodes, pathMapper);
      }
    }
    // The pending path takes priority over selectedItems and is cleared in finally even if resolve
    // throws.
    if (pendingSelectionPath != null) {
      try {
        pendingSelectionPath = pathMapper.resolve(pendingSelectionPath, callTree);
        if (pendingSelectionPath != null) {
          jTree.setSelectionPath(pendingSelectionPath);
        }
      } finally {
        pendingSelectionPath = null;
      }
    } else if (selectedItems != null) {
      selectItems(selectedItems);
    }
    // The after-state of the newest undo entry is filled once, the first time a model is applied
    // after that entry, and the flag stops later refreshes from overwriting it.
    CallTreeHistoryItem entry = (CallTreeHistoryItem) dataHandler.peekUndo();
    if (entry != null) {
      ThreadTreeMemento state = entry.getAfter();
      if (!state.isSelectionChanged()) {
        saveState(state);
        state.setSelectionChanged(true);
      }
    }
    treeView.setExpanded(true);
    treeView.refresh();
    container.clearSelection();
    updateButtons();
    // In tree-map mode the drill root is carried over by mapping its path onto the new model. If
    // it maps to the model root, the drill stack is cleared; with no previous drill root, the
    // model root is shown.
    if (getViewMode() == TreeViewMode.TREE_MAP) {
      TreeViewPanel viewPanel = treeView.getSettings();
      TreeMapNode currentRoot = viewPanel.getCurrentRoot();
      TreeMapNode newRoot;
      if (currentRoot != null) {
        TreePath path = new TreePath(currentRoot.getPath());
        TreePath resolved = pathMapper.resolve(path, callTree);
        currentRoot = (TreeMapNode) resolved.getLastPathComponent();
        if (currentRoot == callTree.getRoot()) {
          viewPanel.clearDrillStack();
        } else {
          viewPanel.setCurrentRoot(currentRoot);
        }
        newRoot = currentRoot;
      } else {
        newRoot = (TreeMapNode) callTree.getRoot();
      }
      viewPanel.setRoot(newRoot);
      viewPanel.repaint();
    }
  }

  protected void saveState(ThreadTreeMemento state) {
    // Hook for storing state; in this class it delegates to fillState.
    fillState(state);
  }

  /**
   * A path from a site link takes precedence over the current selection and is consumed. Expanded
   * and collapsed paths come from the current view's tree.
   */
  protected void fillState(ThreadTreeMemento state) {
    HoverTree tree = container.getCurrentView().getTree();
    List items = pendingPath != null ? buildDataPath(pendingPath) : getSelectedPathItems();
    pendingPath = null;
    state.store(items, getSelectedData(), JTreeUtils.getExpandedPaths(tree), JTreeUtils.getCollapsedChildPaths(tree));
  }

  /**
   * Changes things only for a single selected path below the root. If the selected node matches a
   * hidden element, the next sibling is selected instead, else the previous sibling, else the
   * parent unless the parent is the root. It may return null when nothing is selected.
   */
  private TreePath[] getSelectionPaths(JTree tree) {
    TreePath[] selectedNodes = tree.getSelectionPaths();
    if (selectedNodes != null && selectedNodes.length == 1 && selectedNodes[0].getPathCount() > 1) {
      DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) selectedNodes[0].getLastPathComponent();
      if (selectedNode instanceof CallTreeNode) {
        CallNodeData2 data = ((CallTreeNode) selectedNode).getCallNode();
        for (ElementItem elementItem : (List<ElementItem>) container.getCurrentView().getTriggers()) {
          if (elementItem.matches(data)) {
            // the selected node will be hidden, so select a neighbour instead
            DefaultMutableTreeNode newSelection = (DefaultMutableTreeNode) selectedNode.getNextSibling();
            if (newSelection == null) {
              newSelection = (DefaultMutableTreeNode) selectedNode.getPreviousSibling();
            }
            if (newSelection == null) {
              if (selectedNode.getParent().getParent() != null) {
                newSelection = (DefaultMutableTreeNode) selectedNode.getParent();
              }
            }
            if (newSelection != null) {
              selectedNodes[0] = new TreePath(newSelection.getPath());
            }
          }
        }
      }
    }
    return selectedNodes;
  }

  /**
   * Expands nodes in post-order, so the deepest nodes come first, with batch mode on for the whole
   * pass.
   */
  protected void expandAll(JTree tree) {
    container.setBatchMode(true);
    DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
    Enumeration en = rootNode.postorderEnumeration();
    while (en.hasMoreElements()) {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode) en.nextElement();
      tree.expandPath(new TreePath(child.getPath()));
    }
    container.setBatchMode(false);
  }

  /**
   * Only the root's direct children are sorted; deeper order is left as it is. Each child is
   * refreshed before sorting. The children are moved from the old root onto a new model copied
   * from the old one, and that new model is returned.
   */
  private CallTree sortRootChildren(CallTree tree) {
    if (nodeComparator == null) {
      return tree;
    }
    DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getRoot();
    ArrayList list = new ArrayList(root.getChildCount());
    for (int i = 0; i < root.getChildCount(); i++) {
      CallTreeNode node = (CallTreeNode) root.getChildAt(i);
      node.refresh();
      list.add(node);
    }
    Collections.sort(list, nodeComparator);
    root.removeAllChildren();
    CallTree newModel = container.createModel();
    newModel.copyFrom(tree);
    DefaultMutableTreeNode newRoot = (DefaultMutableTreeNode) newModel.getRoot();
    for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
      CallTreeNode node = (CallTreeNode) iterator.next();
      newRoot.add(node);
    }
    return newModel;
  }

  /**
   * Walks the path after the root. At each level it reuses a child whose node id and line equal
   * the node's method id and flags, or adds a new child. It stops at the first node that is not a
   * CallTreeNode or has no method info.
   */
  private void addPathToData(CallNode2 root, TreePath path) {
    CallNode2 currentNode = root;
    int count = path.getPathCount();
    for (int i = 1; i < count; i++) {
      Object obj = path.getPathComponent(i);
      if (!(obj instanceof CallTreeNode)) {
        break;
      }
      CallTreeNode node = (CallTreeNode) obj;
      MethodInfo2 methodInfo = node.getMethodInfo();
      if (methodInfo == null) {
        break;
      }
      Long id = methodInfo.getId();
      short flags = node.getFlags();
      boolean found = false;
      for (Iterator iterator = currentNode.childIterator(); iterator.hasNext(); ) {
        CallNode2 child = (CallNode2) iterator.next();
        CallNodeData2 data = child.getData();
        if (data.getNodeId().equals(id) && data.getLineNumber() == flags) {
          currentNode = child;
          found = true;
          break;
        }
      }
      if (!found) {
        CallNode2 child = new CallNode2(node.getCallNode());
        currentNode.addChild(child);
        currentNode = child;
      }
    }
  }

  public void expandSingleChild(CallTreeNode parent) {
    // Expands the child only when the parent has exactly one.
    if (parent.getChildCount() == 1) {
      TreePath path = new TreePath(((DefaultMutableTreeNode) parent.getFirstChild()).getPath());
      container.getCurrentView().getTree().expandPath(path);
    }
  }

  public boolean isExpandable(CallTreeNode callTreeNode) {
    return false;
  }

  /**
   * Every matching node is made visible, but only the first is selected and scrolled to; batch
   * mode covers all the steps.
   */
  protected void selectItems(List selectedItems) {
    CallTreeController treeView = container.getCurrentView();
    CallTreeNode rootNode = (CallTreeNode) treeView.getModel().getRoot();
    List<CallTreeNode> nodes = new ArrayList<CallTreeNode>();
    addSelectedNodes(rootNode, selectedItems, nodes);
    JTree tree = treeView.getTree();
    container.setBatchMode(true);
    boolean first = true;
    for (CallTreeNode selectionNode : nodes) {
      TreePath path = new TreePath(selectionNode.getPath());
      tree.makeVisible(path);
      if (first) {
        tree.scrollPathToVisible(path);
        tree.setSelectionPath(path);
        first = false;
      }
    }
    container.setBatchMode(false);
  }

  /**
   * The items give one sample per level. Children matching the first item are searched recursively
   * for the rest, and when one item is left all its matches are collected. For example, items A, B
   * collect the B-children of every A-child. An empty list adds nothing.
   */
  private void addSelectedNodes(CallTreeNode rootNode, List items, List nodes) {
    if (items.isEmpty()) {
      return;
    }
    ProbeSample dataItem = (ProbeSample) items.get(0);
    List<CallTreeNode> children = rootNode.findChildren(dataItem);
    if (items.size() == 1) {
      nodes.addAll(children);
    } else {
      for (CallTreeNode child : children) {
        addSelectedNodes(child, items.subList(1, items.size()), nodes);
      }
    }
  }

  /**
   * Uses the forced view when one is set, so the selection comes from the view that was shown
   * before a switch.
   */
  protected List getSelectedPathItems() {
    CallTreeController treeView = getActiveTree();
    if (treeView != null) {
      TreePath path = treeView.getTree().getSelectionPath();
      return buildDataPath(path);
    }
    return null;
  }

  /**
   * Returns the call data of each node after the root and stops at the first node that is not a
   * CallTreeNode. A null path gives null.
   */
  protected List buildDataPath(TreePath path) {
    if (path != null) {
      Object[] objects = path.getPath();
      if (objects != null) {
        List list = new ArrayList();
        for (int i = 1; i < objects.length; i++) {
          Object obj = objects[i];
          if (!(obj instanceof CallTreeNode)) {
            break;
          }
          list.add(((CallTreeNode) obj).getCallNode());
        }
        return list;
      }
    }
    return null;
  }

  /**
   * Returns early when no selected node is a CallTreeNode. Elements already hidden are skipped.
   * The dialog appears only when something new would be hidden, and only YES adds the elements,
   * calls the hook and updates the buttons. The singular or plural word depends on the number of
   * selected paths.
   */
  public void hideNodes(TreePath[] selectionPaths) {
    if (!hasSelectableNode(selectionPaths)) {
      return;
    }
    List<ElementItem> elementItems = getContainer().getCurrentView().getTriggers();
    List<ElementItem> copy = new ArrayList<ElementItem>();
    for (TreePath selectionPath : selectionPaths) {
      Object selectedNode = selectionPath.getLastPathComponent();
      ElementItem element = new ElementItem((CallTreeNode) selectedNode);
      if (!elementItems.contains(element)) {
        copy.add(element);
      }
    }
    String nodeWord = selectionPaths.length > 1 ? "nodes" : "node";
    if (copy.size() > 0 && FrontendUtil.askOption2(this,
            "<html>Really hide the selected " + nodeWord + "?<br><br>" +
            "The " + nodeWord + " will only be hidden for the current view parameters.<br><br>" +
            "You can show hidden " + nodeWord + "s again by choosing <b>View->Show Hidden</b> from the main menu.", DialogOption.YES, DialogOption.NO,
            JOptionPane.QUESTION_MESSAGE, HelpTopic.HIDE_NODE) == DialogOption.YES) {
      elementItems.addAll(copy);
      onHiddenChanged();
      updateButtons();
    }
  }

  private boolean hasSelectableNode(TreePath[] selectionPaths) {
    for (TreePath selectionPath : selectionPaths) {
      Object selectedNode = selectionPath.getLastPathComponent();
      if (selectedNode instanceof CallTreeNode) {
        return true;
      }
    }
    return false;
  }

  /**
   * The dialog is created once and reused. On confirmation, the chosen elements are removed from
   * the current view's hidden list so they show again, and the hook is called.
   */
  public void showHiddenElements() {
    if (hiddenNodesDialog == null) {
      hiddenNodesDialog = new HiddenElementsDialog(getHostWindow(), this);
    }
    CallTreeController treeView = getContainer().getCurrentView();
    hiddenNodesDialog.setItems(treeView.getTriggers());
    hiddenNodesDialog.setVisible(true);
    if (!hiddenNodesDialog.isConfirmed()) {
      return;
    }
    treeView.getTriggers().removeAll(hiddenNodesDialog.getSelectedItems());
    onHiddenChanged();
  }

  protected HiddenElementKey createHiddenNodesModel() {
    // The hidden-elements model is keyed by the current aggregation level.
    return new HiddenElementKey(getAggregationLevel());
  }

  public boolean isExpandable2(DefaultMutableTreeNode node) {
    // True for any CallTreeNode that is not the root.
    return node.getParent() != null && node instanceof CallTreeNode;
  }

  /**
   * True only for a non-root CallTreeNode whose class information exists and reports
   * isJavaLangClass.
   */
  public boolean hasMethodInfo(DefaultMutableTreeNode node) {
    if (node.getParent() == null || !(node instanceof CallTreeNode)) {
      return false;
    }
    HeapClassData classInfo = ((CallTreeNode) node).getClassInfo();
    if (classInfo == null || !classInfo.isJavaLangClass()) {
      return false;
    }
    return true;
  }

  @Override
  protected void configureToolbar(ButtonBarBuilder builder) {
    super.configureToolbar(builder);
    if (hasHideButton()) {
      hideButton = hideButtonAction.createButton(true);
      hideButton.setVisible(false);
      builder.addButton(hideButton, ButtonBarBuilder.PRIORITY_LOW);
    }
    if (hasExtraColumns()) {
      builder.prependToggleAction(dataHandler.getUndoAction(), ButtonBarBuilder.PRIORITY_NORMAL);
      builder.prependToggleAction(dataHandler.getRedoAction(), ButtonBarBuilder.PRIORITY_NORMAL);
      builder.addSpacer(ButtonBarBuilder.PRIORITY_NORMAL);
    }
  }

  protected boolean hasExtraColumns() {
    return false;
  }

  @Override
  protected int getValueWidth() {
    return 380;
  }

  @Override
  protected int getLabelWidth() {
    return 200;
  }

  @Override
  protected boolean usesNodeOptions() {
    return super.usesNodeOptions() && getViewMode() != TreeViewMode.TREE_MAP;
  }

  public TreeViewPanel createTreeComponent(JTree tree) {
    return new TreeViewPanel(this, tree);
  }

  @Override
  protected boolean hasToolbar() {
    // No toolbar in tree-map mode.
    return getViewMode() != TreeViewMode.TREE_MAP;
  }

  @Override
  protected void addHtmlItems(List details) {
    super.addHtmlItems(details);
    if (hasViewModeSource()) {
      details.add(new SelectableItem("View mode", getViewMode().toString()));
    }
  }

  @Override
  public boolean validateSettings(Properties props, ReportFormat reportFormat) {
    if (!super.validateSettings(props, reportFormat)) {
      return false;
    }
    if (hasViewModeSource()) {
      return applyStoredSize(props, reportFormat, "") && getViewModeSource().selectModeByName(props.getProperty(VIEW_MODE_KEY));
    }
    return true;
  }

  /**
   * Tree-map mode allows 20 call sites. Otherwise 10000 are allowed when expanding the full tree
   * or in console mode, and 0 in other cases.
   */
  protected int getMaxCallSites(boolean expandingFullTree) {
    if (getViewMode() == TreeViewMode.TREE_MAP) {
      return 20;
    }
    return (expandingFullTree || FrontendApplication.getInstance().isConsoleMode()) ? 10000 : 0;
  }

  /**
   * Returns the panel unchanged in this class.
   */
  public JPanel wrapWithToolBar(JPanel panel) {
    return panel;
  }

  @Override
  public void onViewShown() {
    pendingSelectionPath = new TreePath(getActiveTreeModel().getRoot().getPath());
    getViewModeSource().setSelectedMode(TreeViewMode.TREE);
  }

  /**
   * Hook with an empty body in this class.
   */
  public void addCallSites(CallTreeNode callTreeNode, CallNode2 root) {
  }

  public void refreshTree() {
    CallTreeController treeView = getContainer().getCurrentView();
    if (treeView != null) {
      treeView.refresh();
    }
  }

  @Override
  public void refresh() {
    super.refresh();
    refreshTree();
  }

  public Object describeSelection(String selected) {
    return selected;
  }

  @Override
  protected ExpansionDialog getExpansionDialog() {
    return getExpansionThresholdPanel();
  }

  public TreeViewPanel getViewPanel() {
    return getActiveTreeModel();
  }

  // accessors for the helper task classes
  static void access$500(AbstractCallTreeView view) {
    // Lets the helper tasks update the hide button after a change.
    view.updateButtons();
  }

  static void access$1000(AbstractCallTreeView view, CallTreeController treeView, CallTree callTree, boolean expandSelection, List selectedItems) {
    // Entry point for the rebuild task to install a built model through applyModel.
    view.applyModel(treeView, callTree, expandSelection, selectedItems);
  }

  static void access$2100(AbstractCallTreeView view) {
    // Lets the helper tasks select and scroll to the current search match.
    view.scrollToSelection();
  }
}
