/*
 * Shows a profiling call tree in a Swing tree view and keeps it up to date with call-tree
 * responses from the session controller. New data goes through rebuildTreeView: buildTreeModel
 * makes a fresh model on the calling thread, then populateTree installs it on the event thread and
 * carries over expansion, selection, the quick-search match and any pending selection from the
 * tree it replaces. Quick search runs on a daemon QuickSearchThread that walks nodes and, on
 * reaching a placeholder, requests the missing children and blocks. onMessage sends the response
 * tagged with pendingRequestId back to that thread. Most methods use treePanel and treeNavigator,
 * which createModels sets, so they need createModels to have run first.
 */
package com.zendeno.frontend.calltree;

import com.sylanex.ui.widgets.search.QuickSearchable;
import com.welneria.framework.gui.quicksearch.SearchMatcher;
import com.welneria.framework.gui.quicksearch.SearchMode;
import com.sylanex.ui.widgets.search.SelectableTree;
import com.sylanex.ui.widgets.search.TreeNavigator;
import com.sylanex.ui.widgets.selection.SelectedElement;
import com.sylanex.ui.widgets.selection.SelectionEvent;
import com.sylanex.ui.widgets.selection.SelectionListener;
import com.sylanex.ui.widgets.toolbar.ToolbarLayout;
import com.sylanex.ui.widgets.tree.TreeComponent;
import com.sylanex.ui.widgets.treemap.TreeNodeBase;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.messaging.Message;
import com.zendeno.core.comm.messaging.MessageListener;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.request.BacktraceRequest;
import com.zendeno.core.comm.request.TraceRequest;
import com.zendeno.core.comm.response.CallTreeResponse;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.ExecutionSitesResponse;
import com.zendeno.core.comm.response.ExpandInvocationNodeResponse;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.CallSite;
import com.zendeno.core.model.CallTreeData;
import com.zendeno.core.model.CallTreeData.CallTreeEntry;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodLocation;
import com.zendeno.frontend.ui.view.CallSiteNode;
import com.zendeno.frontend.ui.view.ExecutionSiteNode;
import com.zendeno.frontend.ui.view.ExportContext;
import com.zendeno.frontend.ui.view.ExportContext.ExportSettings;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.ui.view.TableRowSource;
import com.zendeno.frontend.cardviews.ColumnType;
import com.zendeno.frontend.ui.view.mode.DisplayMode;
import com.zendeno.frontend.ui.view.mode.ProfileTreeView;
import com.zendeno.frontend.ui.view.mode.options.ViewFilter;
import com.zendeno.frontend.ui.view.mode.options.SummaryOptions;
import com.zendeno.frontend.ui.view.mode.options.DisplayOptions;
import com.zendeno.frontend.ui.view.mode.options.SortOptions;
import com.zendeno.frontend.ui.view.state.ExpansionState;
import com.zendeno.frontend.ui.view.tree.PopupMenuBuilder;
import com.zendeno.frontend.E.A.treeview.ProfileTree;
import com.zendeno.frontend.ui.view.tree.TableSettingsDialog;
import com.zendeno.frontend.ui.view.tree.TreeViewBase;
import com.zendeno.frontend.ui.view.tree.filter.FilterControls;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.SessionViewPanel;
import com.zendeno.frontend.views.AbstractView;
import com.zendeno.frontend.views.QuickSearchHandler;
import com.zendeno.frontend.views.profile.calltree.hiding.HiddenNodeKey;
import com.zendeno.frontend.views.profile.calltree.hiding.HiddenNodesDialog;
import com.zendeno.frontend.views.profile.calltree.hiding.NodeFilter;
import com.zendeno.frontend.views.profile.calltree.actions.ColumnSelector;
import com.zendeno.frontend.views.profile.calltree.actions.NodeActions;
import com.zendeno.frontend.views.profile.calltree.actions.HideNodesAction;
import com.zendeno.frontend.views.profile.calltree.actions.FilterControlsView;
import com.zendeno.frontend.filter.menu.AddFilterMenu;
import com.zendeno.frontend.views.profile.table.ValueCellRenderer;
import com.zendeno.settings.profile.ProfileSettings;
import com.zendeno.chart.options.UnitFamily;
import com.zendeno.settings.HelpTopic;
import com.welneria.framework.gui.YesNo;
import com.app.ui.ProgressDialog2;
import com.welneria.framework.gui.SwingLafUtils;
import com.sylanex.widgets.TreeStateUtil;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class AbstractTreeView extends TreeViewBase<MainWindow> implements MessageListener, QuickSearchable,
		QuickSearchHandler, SelectionListener {
	/**
	 * The same key names the export option below and is the property that applyExpandBacktraces
	 * reads.
	 */
	protected static final String expandBacktracesKey = "expandbacktraces";

	protected static CliOption expandBacktracesOption = new CliOption(expandBacktracesKey, "true|false",
			"Expand backtraces in HTML or XML format. The default value is \"false\".");
	private static final String viewModeKey = "viewmode";

	/**
	 * Added to the CLI options only when hasViewModes() is true. isValidSettings checks its value
	 * through getViewModeControl().isValidMode.
	 */
	private static CliOption viewModeOption = new CliOption(viewModeKey, describeValues(DisplayMode.values()),
			"Selects the view mode for the export. The default value is \"tree\".");

	/**
	 * Passed to SearchMatcher.matches together with each node's long text during quick search.
	 */
	private static final char[] quickSearchSkipChars = {'('};

	private TreePanel treePanel;
	private CallTreePathResolver pathSelector;
	/**
	 * True only while populateTree runs from refreshTree or from the event-thread task of
	 * updateTreeAsync. isRebuilding exposes it.
	 */
	private boolean rebuilding = false;
	private ColumnSelector columnSelector;
	private NodeActions nodeActions;
	private ViewFilter viewFilter;
	private SummaryOptions summaryOptions;
	private DisplayOptions displayOptions;
	private SortOptions sortOptions;
	/**
	 * Comes from createNodeComparator, which returns null in this class. When it is null,
	 * sortTreeChildren leaves the model untouched.
	 */
	private NodeComparator nodeComparator;
	private TreeNavigator treeNavigator;
	/**
	 * The last quick-search match, or the starting point of the next search. The search thread and
	 * the event thread both write it. endQuickSearch clears it, and populateTree resolves it again
	 * after each rebuild.
	 */
	private TreePath quickSearchPath;
	/**
	 * While true, quickSearch submits no new search. quickSearch and the search thread set it, and
	 * onReset clears it.
	 */
	private boolean searchInProgress = false;
	/**
	 * Checked on every step of the searchNodes loop, so endQuickSearch stops a running search at
	 * its next node.
	 */
	private boolean searchCancelled = false;
	private String searchText;
	private QuickSearchThread searchThread;
	/**
	 * Id of the expansion request sent by the search thread in waitForLoad. A response with this
	 * id goes to that thread instead of straight to the holder. The value -1 means no such request
	 * is pending.
	 */
	private int pendingRequestId;
	private ProgressDialog2 progressDialog;
	private AddFilterMenu selectionTools;
	private FilterControls filterControls;
	private HideNodesAction hideNodesAction;
	private HiddenNodesDialog hiddenNodesDialog;
	private JButton hideNodesButton;
	private TableColumn valueColumn;
	/**
	 * Set by resetToTreeMode. populateTree resolves it once against the new model and selects it,
	 * then clears it. buildSelectionData also includes it while it is set.
	 */
	private TreePath pendingSelectionPath;
	/**
	 * When set, populateTree reads the old expansion and selection from this holder's tree instead
	 * of from the target holder, then clears it.
	 */
	private TreeHolder pendingTreeHolder;
	private SiteChooser siteChooser;
	/**
	 * Used by the next updateTreeAsync call that gets no explicit path keys, and cleared after
	 * that use.
	 */
	private List<MethodLocation> pendingPathKeys;
	/**
	 * When set, populateTree takes expanded and collapsed paths from this memento instead of the
	 * live tree, restores no selection, and clears it.
	 */
	private ThreadTreeMemento restoreState;
	/**
	 * Set when call or execution sites are chosen. populateViewState uses it instead of the
	 * current selection, then clears it.
	 */
	private TreePath pendingPath;
	private SummaryState summaryState;
	private ThreadTreeMemento viewState;
	/**
	 * True only for the duration of runWithRestoreFlag.
	 */
	private boolean restoring;

	public AbstractTreeView(AbstractView view) {
		// Uses the view's own row source as the table data source.
		this(view, view.getRowSource());
	}

	public AbstractTreeView(AbstractView parentViewIn, TableRowSource<MainWindow> rowSourceIn) {
		super(parentViewIn, rowSourceIn);

		// The helpers are created before the handlers are registered, because a response can
		// arrive at onMessage as soon as registration completes.
		pathSelector = new CallTreePathResolver();
		summaryState = new SummaryState();
		viewState = createViewState();

		SessionController sessionController = getWindow().getSessionController();
		// Responses of both types are delivered to onMessage.
		sessionController.registerHandler(CallTreeResponse.class, this);
		sessionController.registerHandler(ExpandInvocationNodeResponse.class, this);
	}

	public SessionViewPanel getSessionViewPanel() {
		return getWindow().getSessionViewPanel();
	}

	public ColumnSelector getColumnSelector() {
		return columnSelector;
	}

	public NodeActions getNodeActions() {
		return nodeActions;
	}

	public AddFilterMenu getSelectionTools() {
		return selectionTools;
	}

	public FilterControls getFilterControls() {
		return filterControls;
	}

	public HideNodesAction getHideNodesAction() {
		return hideNodesAction;
	}

	@Override
	public ViewFilter getViewFilter() {
		return viewFilter;
	}

	@Override
	public SummaryOptions getSummaryOptions() {
		return summaryOptions;
	}

	@Override
	public DisplayOptions getDisplayOptions() {
		return displayOptions;
	}

	@Override
	public SortOptions getSortOptions() {
		return sortOptions;
	}

	/**
	 * When the export needs the full tree, a progress dialog is given a task that loads every
	 * missing child and then flushes the session controller's pending requests.
	 */
	@Override
	protected void prepareExport(ExportSettings exportSettings) {
		super.prepareExport(exportSettings);

		if (needsFullTree()) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					try {
						loadEntireTree();
						getWindow().getSessionController().flushPending();
					} finally {
						// Inside finally, so the dialog is hidden and disposed on the event thread
						// even if loading throws.
						SwingLafUtils.runOnEventThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.setVisible(false);
								progressDialog.dispose();
							}
						});
					}
				}
			};
			progressDialog = new ProgressDialog2(getOwner(), "ZendeNo", false, "Fetching entire tree ...", null, false, runnable, null);
			progressDialog.setVisible(true);
		}
	}

	@Override
	public void selectionChanged(SelectionEvent event) {
		// Any selection change resets the navigator, so a search in progress does not continue
		// from a stale position.
		getTreeNavigator().reset();

		// Only call-site and execution-site nodes trigger an action. Both need a live connection;
		// without one the user gets a message instead.
		boolean connected = getWindow().getSessionController().isConnected();

		SelectedElement selected = event.getSelected();
		TreePath path = (TreePath) event.getData();
		if (selected instanceof CallSiteNode) {
			if (connected) {
				showCallSites((CallSiteNode) selected, path);
			} else {
				GuiHelper.showMessage(this, "Call sites can only be shown while attached to the profiled JVM.", 2);
			}
		} else if (selected instanceof ExecutionSiteNode) {
			if (connected) {
				showExecutionSites((ExecutionSiteNode) selected, path);
			} else {
				GuiHelper.showMessage(this,
						"Execution sites can only be shown while attached to the profiled JVM.", 2);
			}
		}
	}

	/**
	 * In this class it only records the path in pendingPath, which populateViewState reads later.
	 */
	protected void showCallSites(CallSiteNode selected, TreePath path) {
		pendingPath = path;
	}

	protected void showExecutionSites(ExecutionSiteNode source, TreePath path) {
		// Asks the session controller for the execution sites synchronously. A single site is used
		// directly. Any other count, including an empty list, goes to the chooser.
		TraceRequest traceRequest = new TraceRequest(getAggregationLevel(), source.getSite());
		ExecutionSitesResponse response = getWindow().getSessionController().getExecutionSites(traceRequest);
		// The chooser is created on first use and reused afterwards.
		if (siteChooser == null) {
			siteChooser = new SiteChooser(this);
		}
		List<CallSite> sites = response.getSites();
		if (sites.size() == 1) {
			setPendingPath(sites.get(0), path);
		} else {
			siteChooser.setSites(sites);
			// isCancelled is read right after setVisible(true), so this relies on the chooser
			// blocking until the user closes it.
			siteChooser.setVisible(true);
			if (!siteChooser.isCancelled()) {
				setPendingPath(siteChooser.getSelectedSite(), path);
			}
		}
	}

	/**
	 * In this class the chosen site is ignored and only the path is kept in pendingPath.
	 */
	protected void setPendingPath(CallSite selectedSite, TreePath path) {
		pendingPath = path;
	}

	@Override
	protected boolean canSelectNodes() {
		return true;
	}

	/**
	 * Does nothing unless isLazyLoading is true, and in this class it returns false.
	 */
	protected void loadEntireTree() {
		if (isLazyLoading()) {
			loadMissingChildren();
		}
	}

	@Override
	public void selectCurrentNode() {
		if (isLazyLoading()) {
			super.selectCurrentNode();
			return;
		}

		// Without lazy loading, selection goes through the navigator, and only when the current
		// tree supports selection.
		TreeHolder holder = treePanel.currentHolder();
		if (holder == null) {
			return;
		}

		TreeComponent tree = holder.getTree();
		if (tree instanceof SelectableTree) {
			treeNavigator.selectNode(tree);
		}
	}

	@Override
	public void beginQuickSearch() {
		// Clears the cancel flag set by a previous endQuickSearch. The cast assumes a current
		// holder whose tree is a SelectableTree.
		searchCancelled = false;
		((SelectableTree) treePanel.currentHolder().getTree()).setSearchActive(true);
	}

	@Override
	public synchronized boolean quickSearch(String query, SearchMode searchMode) {
		searchText = query;
		if (!searchInProgress) {
			searchInProgress = true;
			treeNavigator.startSearch();

			// The thread is created on first use. awaitSearchStart returns only once the thread is
			// inside its wait, so the notify from submitSearch cannot be lost.
			if (searchThread == null) {
				searchThread = new QuickSearchThread();
				searchThread.start();
				searchThread.awaitSearchStart();
			}

			searchThread.submitSearch(searchMode);
		}
		return true;
	}

	/**
	 * Returns -1 without sending anything when the node has no class info. Otherwise it sends a
	 * backtrace request for the method path from getInitialPath down to the node and returns the
	 * id from expandHotspotNode. In no-GUI mode the depth sent is 0.
	 */
	protected synchronized int sendBacktraceRequest(ProfileTreeNode node, int maxDepth, int complexity) {
		if (node.getClassInfo() == null) {
			return -1;
		}

		List<MethodLocation> methodPath = buildMethodPath(node, getInitialPath());

		BacktraceRequest request = new BacktraceRequest(methodPath, complexity,
				FrontendApplication.getInstance().isNoGui() ? 0 : maxDepth);
		return getWindow().getSessionController().expandHotspotNode(request);
	}

	/**
	 * Applies only to non-default export settings whose properties set expandbacktraces to true.
	 * Children are loaded before expanding, so the expansion covers them.
	 */
	protected void applyExpandBacktraces(ExportSettings exportSettings, Properties properties) {
		if (exportSettings != defaultSettings) {
			if (getBooleanProperty(properties, expandBacktracesKey, false)) {
				loadMissingChildren();
				expandAllPaths(getTreePanel().currentHolder().getTree());
			}
		}
	}

	/**
	 * Requests expansion of each top-level child with depth 0 and threshold 0. A return above 0 is
	 * treated as a sent request, and pending requests are flushed only when at least one was sent.
	 */
	protected void loadMissingChildren() {
		TreeHolder holder = getTreePanel().currentHolder();
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) holder.getTree().getModel().getRoot();
		int childCount = rootNode.getChildCount();
		boolean pending = false;
		for (int i = 0; i < childCount; i++) {
			ProfileTreeNode child = (ProfileTreeNode) rootNode.getChildAt(i);
			if (holder.requestExpansion(child, 0, 0, false) > 0) {
				pending = true;
			}
		}

		if (pending) {
			getWindow().getSessionController().flushPending();
		}
	}

	@Override
	protected void addOptions(List<CliOption> options) {
		super.addOptions(options);

		options.add(baseExportOption);

		if (hasViewModes()) {
			options.add(viewModeOption);
			addOption(options, "tree map", "", " Only relevant if \"viewmode\" is set to \"" + DisplayMode.TREE.getName() + "\".");
		}
	}

	/**
	 * Must run on the event thread: populateTree and highlightMatch call it there. makeVisible
	 * runs with the panel's updating flag set, like the other programmatic expansions here.
	 * nodeChanged repaints the matched row with its new highlight.
	 */
	private void revealQuickSearchPath() {
		TreeHolder holder = treePanel.currentHolder();
		JTree tree = holder.getTree();
		((ThreadTreeCellRenderer) tree.getCellRenderer()).highlight(treeNavigator.getSearchMode(), quickSearchPath);
		treePanel.setUpdating(true);
		tree.makeVisible(quickSearchPath);
		treePanel.setUpdating(false);
		tree.setSelectionPath(quickSearchPath);
		tree.scrollPathToVisible(quickSearchPath);
		holder.getModel().nodeChanged((TreeNode) quickSearchPath.getLastPathComponent());
	}

	@Override
	public void endQuickSearch() {
		// Setting the flag first stops a running searchNodes loop. The old match row is then
		// repainted so its highlight disappears.
		searchCancelled = true;
		TreeHolder holder = treePanel.currentHolder();
		if (holder != null) {
			JTree tree = holder.getTree();
			((ThreadTreeCellRenderer) tree.getCellRenderer()).clearHighlight();

			if (quickSearchPath != null) {
				holder.getModel().nodeChanged((TreeNode) quickSearchPath.getLastPathComponent());
			}
			quickSearchPath = null;
			((SelectableTree) tree).setSearchActive(false);
		} else {
			quickSearchPath = null;
		}
	}

	protected boolean isNavigatorReady() {
		return treeNavigator.isReady();
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		treePanel.refresh();
	}

	@Override
	public void onReset() {
		super.onReset();
		// Clears the search flag and the pending request id, so a response that arrives late is
		// not routed to the search thread.
		treePanel.reset();

		searchInProgress = false;
		pendingRequestId = -1;
		pendingTreeHolder = null;
		refreshAllPanels();
	}

	@Override
	public void onAwaitingData() {
		treePanel.showMessage("expecting data, please wait ...", SessionViewPanel.expectingIcon);
		// A fresh memento, because the data about to arrive replaces the tree it described.
		viewState = createViewState();
		summaryState.reset();
	}

	@Override
	public void onTerminated() {
		treePanel.showMessage("No data was received because the profiled JVM has terminated",
				ThreadTreeCellRenderer.ERROR_ICON);
	}

	public void applyAggregationLevel() {
		viewState.setAggregationLevel(getAggregationLevel());
	}

	@Override
	public void beforeSave() {
		// The current view mode is stored before the base class saves.
		viewState.setTreeViewMode(getViewModeControl().getMode());
		super.beforeSave();
	}

	protected ThreadTreeMemento createViewState() {
		return new ThreadTreeMemento(this);
	}

	public ThreadTreeMemento getViewState() {
		return viewState;
	}

	protected SummaryState getSummaryState() {
		return summaryState;
	}

	public void resetSummary() {
		summaryState.reset();
	}

	protected void setPathFilter(List<MethodLocation> pathKeys) {
		this.pendingPathKeys = pathKeys;
	}

	public void setRestoreState(ThreadTreeMemento state) {
		restoreState = state;
	}

	/**
	 * The first call initialises the memento, and each call stores the new expansion state. When
	 * no holder is pending and expansionState matches the selection now held in viewState, the
	 * current holder becomes pending, so the next populateTree reads the old tree state from it.
	 * The hide controls are updated on the event thread.
	 */
	public void applyRefreshState(ExpansionState expansionState) {
		if (viewState.getThreadSelection() == null) {
			initViewState(expansionState);
		}

		viewState.setThreadSelection(expansionState);

		if (pendingTreeHolder == null) {
			ExpansionState slot = viewState.getThreadSelection();
			if (expansionState.matches(slot)) {
				pendingTreeHolder = treePanel.currentHolder();
			}
		}

		treePanel.applyExpansion(expansionState);
		GuiHelper.runOnEventThread(new Runnable() {
			@Override
			public void run() {
				updateHideControls();
			}
		});
	}

	protected void initViewState(ExpansionState expansionState) {
		viewState.setThreadSelection(expansionState);
		viewState.setAggregationLevel(getAggregationLevel());
		viewState.setTreeViewMode(getDisplayMode());
	}

	protected void restoreFromState(ExpansionState expansionState) {
		applyRefreshState(expansionState);
	}

	/**
	 * Runs restoreViewState at once on the calling thread, with isRestoring() true for its
	 * duration.
	 */
	protected final void restoreStateAsync(final ThreadTreeMemento state) {
		runWithRestoreFlag(new Runnable() {
			@Override
			public void run() {
				restoreViewState(state);
			}
		});
	}

	protected void runWithRestoreFlag(Runnable runnable) {
		restoring = true;
		try {
			runnable.run();
		} finally {
			restoring = false;
		}
	}

	/**
	 * restoreFromState can make the current holder pending. It is cleared right away so the next
	 * populateTree reads its state from its own target holder.
	 */
	protected void restoreViewState(ThreadTreeMemento state) {
		restoreFromState(state.getThreadSelection());
		pendingTreeHolder = null;
		setViewParameters(state.getAggregationLevel());

		getViewModeControl().setMode(state.getTreeViewMode());
	}

	public boolean isRestoring() {
		return restoring;
	}

	/**
	 * The action and button exist only when filtering is supported. Both are enabled and shown
	 * only when the current holder has at least one hidden node.
	 */
	private void updateHideControls() {
		if (isFilterSupported()) {
			TreeHolder holder = treePanel.currentHolder();
			boolean enabled = holder != null && holder.getHiddenNodes().size() > 0;
			hideNodesAction.setEnabled(enabled);
			hideNodesButton.setVisible(enabled);
		}
	}

	@Override
	public abstract AggregationLevel getAggregationLevel();

	public abstract void setViewParameters(AggregationLevel aggregationLevel);

	public void onTreeStateChanged(boolean updating, JTree sourceTree) {
	}

	public abstract ProfileSettings getProfileSettings();

	public abstract ProfileTreeNode createTreeNode(CallTreeEntry callTreeEntry, CallTreeModel treeModel);

	protected abstract String getValueColumnTitle();

	protected abstract boolean isFilterable();

	protected abstract boolean isFilterSupported();

	protected abstract ColumnType createNodeFormatter();

	protected void onHiddenNodesChanged() {
	}

	/**
	 * Ignores results that are not CallTreeResponse, and everything while there is no current
	 * holder. The method is synchronized on the view, as is the write of pendingRequestId in
	 * waitForLoad, so the id compared here is up to date.
	 */
	@Override
	public synchronized void onMessage(final Message message) {
		final CommResult result = message.getResult();
		if (treePanel.currentHolder() == null || !(result instanceof CallTreeResponse)) {
			return;
		}

		if (result.getRequestId() == pendingRequestId) {
			// The search thread's response goes through handleTreeUpdate, which applies it and
			// wakes the thread blocked in waitForLoad.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					searchThread.handleTreeUpdate((CallTreeResponse) result);
				}
			});
		} else {
			// Every other response is applied directly to the current holder on the event thread.
			GuiHelper.runOnEventThread(new Runnable() {
				@Override
				public void run() {
					treePanel.currentHolder().onResponse((CallTreeResponse) result);
				}
			});
		}
	}

	protected String getAverageColumnTitle() {
		return "Average";
	}

	public synchronized void rebuildTree(CallTreeData callTree) {
		rebuildTreeView(callTree, false, null);
	}

	public synchronized void rebuildTreeWithPaths(CallTreeData callTree, List<MethodLocation> pathKeys) {
		rebuildTreeView(callTree, false, pathKeys);
	}

	/**
	 * The model is built here on the calling thread and populated later on the event thread. The
	 * holder gets the raw data right after the population is scheduled.
	 */
	public synchronized void rebuildTreeView(CallTreeData callTree, boolean expand, List<MethodLocation> pathKeys) {
		if (isNavigatorReady()) {
			treeNavigator.reset();
		}

		TreeHolder holder = treePanel.currentHolder();
		updateTreeAsync(holder, callTree, expand, pathKeys);

		holder.setData(callTree);
	}

	@Override
	public synchronized void refreshTree() {
		TreeHolder holder = treePanel.currentHolder();
		CallTreeModel treeModel = (CallTreeModel) ((ProfileTree) holder.getTree()).getModel();
		// Re-populates the existing model synchronously on the calling thread, keeping the
		// rebuilding flag set for the duration.
		rebuilding = true;
		populateTree(holder, treeModel, false, null);
		rebuilding = false;
	}

	/**
	 * Returns null when there is no holder or nothing is selected. In the model's tree mode, only
	 * the view's selected node is converted. Otherwise all selected paths, relative to
	 * getInitialPath, plus any pendingSelectionPath are merged under one root with a null entry.
	 * For example, root/A/B and root/A/C become root→A→{B,C}.
	 */
	public CallTreeData buildSelectionData() {
		final TreeHolder holder = getActiveTreePanel();
		if (holder == null) {
			return null;
		}

		if (holder.getModel().isTreeMode()) {
			TreeNodeBase selectedNode = holder.getView().getSelectedNode();
			if (selectedNode == null) {
				return null;
			}

			return ((ProfileTreeNode) selectedNode).getData().asTreeData();
		} else {
			List<TreePath> paths = TreeStateUtil.getSelectedPaths(holder.getTree(), getInitialPath());

			if (pendingSelectionPath != null) {
				paths.add(pendingSelectionPath);
			}

			if (paths.size() == 0) {
				return null;
			}

			CallTreeData summary = new CallTreeData(new CallTreeEntry(null));
			for (TreePath treePath : paths) {
				buildNodeChain(summary, treePath);
			}
			return summary;
		}
	}

	protected TreeHolder getActiveTreePanel() {
		return pendingTreeHolder != null ? pendingTreeHolder : treePanel.currentHolder();
	}

	@Override
	public void onNodeExpanding(DefaultMutableTreeNode parent) {
		// A ProfileTreeNode on a live connection is expanded remotely with the depth and threshold
		// from the settings dialog. If isExpandable is false, nothing happens and the base class
		// is not called either.
		if (parent instanceof ProfileTreeNode && getWindow().getSessionController().isConnected()) {
			if (isExpandable()) {
				ProfileTreeNode callTreeNode = (ProfileTreeNode) parent;
				ExpansionSettingsDialog expansionSettings = getExpansionSettings();
				treePanel.currentHolder().requestExpansion(callTreeNode, expansionSettings.getDepth(), expansionSettings.getThreshold(), true);
			}
		} else {
			super.onNodeExpanding(parent);
		}
	}

	@Override
	protected TableSettingsDialog createSettingsDialog() {
		return ExpansionSettingsDialog.create(this);
	}

	@Override
	protected ExpansionSettingsDialog getExpansionSettings() {
		return (ExpansionSettingsDialog) super.getExpansionSettings();
	}

	@Override
	public void expandRecursively(DefaultMutableTreeNode parent, int maxDepth, int startDepth) {
		// Always uses a threshold of 0, so every ProfileTreeNode child within maxDepth gets
		// expanded.
		expandNodeRecursively(parent, maxDepth, 0, startDepth);
	}

	/**
	 * Expands the node, then recurses into each child whose share of the parent's time exceeds
	 * thresholdPerMille/1000. For example, threshold 50 gives 0.05: with parent time 2000, a child
	 * of 150 (0.075) is expanded and a child of 100 (exactly 0.05) is not. Parent time is raised
	 * to at least 1 to avoid dividing by zero. Children that are not ProfileTreeNode are never
	 * recursed into.
	 */
	public void expandNodeRecursively(DefaultMutableTreeNode parent, int maxDepth, int thresholdPerMille, int depth) {
		TreePath path = new TreePath(parent.getPath());
		treePanel.setUpdating(true);
		treePanel.currentHolder().getTree().expandPath(path);
		depth++;

		// depth has already been incremented, so maxDepth 1 expands only the starting node.
		if (depth < maxDepth) {
			int childCount = parent.getChildCount();
			double threshold = thresholdPerMille / 1000.;
			for (int i = 0; i < childCount; i++) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) parent.getChildAt(i);
				if (node instanceof ProfileTreeNode && parent instanceof ProfileTreeNode) {
					long childTime = ((ProfileTreeNode) node).getTime();
					long parentTime = Math.max(((ProfileTreeNode) parent).getTime(), 1L);
					double fraction = 1.0 * childTime / parentTime;
					if (fraction > threshold) {
						expandNodeRecursively(node, maxDepth, thresholdPerMille, depth);
					}
				}
			}
		}
		treePanel.setUpdating(false);
	}

	public TreePanel getTreePanel() {
		return treePanel;
	}

	/**
	 * The capacity drops the root of each path, so a node path root,A,B gives 2. addPathEntries
	 * stops at the first node without a class id, so the list can be shorter than its capacity.
	 */
	public List<MethodLocation> buildMethodPath(ProfileTreeNode selectedNode, TreePath rootPath) {
		TreeNode[] nodePath = selectedNode.getPath();
		int pathCount = rootPath == null ? nodePath.length - 1 : nodePath.length + rootPath.getPathCount() - 2;
		List<MethodLocation> methodPath = new ArrayList<MethodLocation>(pathCount);

		if (rootPath == null) {
			addPathEntries(nodePath, methodPath);
		} else {
			addPathEntries(rootPath.getPath(), methodPath);
			addPathEntries(nodePath, methodPath);
		}

		return methodPath;
	}

	public boolean isRebuilding() {
		return rebuilding;
	}

	public boolean isMultiSelectAllowed() {
		return true;
	}

	@Override
	public boolean isLazyLoading() {
		return false;
	}

	/**
	 * The optional average column and the value column are numbered after the base columns.
	 * valueColumn is kept so populateTree can retitle it later.
	 */
	@Override
	public DefaultTableColumnModel createColumnModel(ProfileTree tree) {
		DefaultTableColumnModel columnModel = createBaseColumnModel(tree);
		int index = columnModel.getColumnCount();
		if (tree != null && hasAverageColumn()) {
			TableColumn column = new TableColumn(index++);
			column.setHeaderValue(getAverageColumnTitle());
			column.setPreferredWidth(85);
			column.setMinWidth(50);

			column.setCellRenderer(new ValueFormatRenderer(((CallTreeModel) tree.getModel()).getFormatter()));
			columnModel.addColumn(column);
		}

		valueColumn = new TableColumn(index++);
		valueColumn.setHeaderValue(getValueColumnTitle());
		valueColumn.setPreferredWidth(85);
		valueColumn.setMinWidth(50);
		valueColumn.setCellRenderer(new ValueCellRenderer());
		columnModel.addColumn(valueColumn);

		return columnModel;
	}

	protected boolean hasAverageColumn() {
		return false;
	}

	@Override
	protected JTree getTree() {
		TreeHolder holder = treePanel.currentHolder();
		if (holder != null) {
			return holder.getTree();
		}

		return null;
	}

	@Override
	public TreeDetails getDetails() {
		TreeHolder holder = treePanel.currentHolder();
		if (holder != null) {
			return holder.getView();
		}

		return null;
	}

	protected TreeNavigator getTreeNavigator() {
		return treeNavigator;
	}

	protected boolean isSortable() {
		return true;
	}

	@Override
	protected String getTitle() {
		return "Hot spot";
	}

	protected NodeComparator createNodeComparator() {
		return null;
	}

	protected boolean isHighlightEnabled() {
		return false;
	}

	protected float getThresholdFraction() {
		return 0;
	}

	@Override
	protected void createComponents() {
		super.createComponents();

		// The filter objects are created only when filtering is supported and stay null otherwise.
		// buildMenu, buildToolbar and updateHideControls test the same condition before using
		// them.
		columnSelector = new ColumnSelector(this);
		nodeActions = new NodeActions(this);
		selectionTools = new AddFilterMenu(this);
		if (isFilterSupported()) {
			filterControls = new FilterControlsView(this);
			hideNodesAction = new HideNodesAction(this);
		}
		viewFilter = new ViewFilter(this);
		summaryOptions = new SummaryOptions(this);
		displayOptions = new DisplayOptions(this);
		sortOptions = new SortOptions(this);
	}

	@Override
	protected void buildMenu(MenuBuilder menuBuilder) {
		menuBuilder.addComponent(columnSelector, MenuBuilder.DEFAULT_GROUP);
		menuBuilder.addAction(nodeActions, MenuBuilder.DEFAULT_GROUP);
		if (hasSummaryPanel()) {
			menuBuilder.addSeparator(MenuBuilder.DEFAULT_GROUP);
			menuBuilder.addComponent(summaryState.getSummaryPanel(), MenuBuilder.DEFAULT_GROUP);
			menuBuilder.addComponent(summaryState.getSummaryButton(), MenuBuilder.DEFAULT_GROUP);
		}
		if (isFilterSupported()) {
			menuBuilder.addSeparator(MenuBuilder.DEFAULT_GROUP);
			menuBuilder.addComponent(selectionTools.getMenu(), MenuBuilder.DEFAULT_GROUP);
			menuBuilder.addComponent(filterControls, MenuBuilder.DEFAULT_GROUP);
			menuBuilder.addAction(hideNodesAction, MenuBuilder.DEFAULT_GROUP);
		}
		menuBuilder.addSeparator(MenuBuilder.DEFAULT_GROUP + 1);
		super.buildMenu(menuBuilder);
	}

	@Override
	protected void createModels() {
		super.createModels();
		// treePanel, the comparator and the navigator are created here. Most other methods
		// dereference treePanel and treeNavigator.
		treePanel = createTreePanel();
		nodeComparator = createNodeComparator();
		treeNavigator = new TreeNavigator(this);
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();

		JPanel contentPanel = getContentPanel();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(treePanel, BorderLayout.CENTER);
	}

	/**
	 * Runs only in tree-map mode. A depth-first pass marks nodes to remove: nodes that are not
	 * ProfileTreeNode, and nodes whose entry is null, the empty placeholder, or has id 0. Removal
	 * happens only after the pass, so the enumeration runs over an unchanged tree. A non-leaf node
	 * whose inherent time is over 5% of its total time gets a flagged copy inserted as its first
	 * child, carrying only the inherent time. For example, total 1000 and inherent 80 is over 50,
	 * so the copy gets 80.
	 */
	protected void addTreeMapNodes(CallTreeModel model) {
		if (getDisplayMode() == DisplayMode.TREE_MAP) {
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
			Enumeration<?> depthFirstEnumeration = root.depthFirstEnumeration();
			Set<DefaultMutableTreeNode> deleted = new HashSet<DefaultMutableTreeNode>();
			Set<ProfileTreeNode> separatorSet = new HashSet<ProfileTreeNode>();
			while (depthFirstEnumeration.hasMoreElements()) {
				DefaultMutableTreeNode entry = (DefaultMutableTreeNode) depthFirstEnumeration.nextElement();
				if (entry == root) {
					continue;
				}

				if (entry instanceof ProfileTreeNode) {
					ProfileTreeNode node = (ProfileTreeNode) entry;
					CallTreeEntry profileEntry = node.getData();
					if (profileEntry == null || profileEntry == CallTreeData.EMPTY_ENTRY || profileEntry.getId().longValue() == 0L) {
						deleted.add(entry);
					} else {
						if (!node.isLeaf()) {
							if (!deleted.contains(entry)) {
								if (node.getInherentTime() > 0.05 * node.getTime()) {
									separatorSet.add(node);
								}
							}
						}
					}
				} else {
					deleted.add(entry);
				}
			}

			for (DefaultMutableTreeNode node : deleted) {
				DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) node.getParent();
				if (parentNode != null) {
					parentNode.remove(node);
				} else {
					System.out.println("no parent for " + node);
				}
			}

			for (ProfileTreeNode node : separatorSet) {
				CallTreeEntry data = node.getData().copy();
				data.setTime(node.getInherentTime());

				ProfileTreeNode separatorNode = createTreeNode(data, model);
				separatorNode.setFlagged(true);
				node.insert(separatorNode, 0);
			}
		}
	}

	protected TreePath getInitialPath() {
		return null;
	}

	protected TreePanel createTreePanel() {
		return new TreePanel(this);
	}

	@Override
	protected PopupMenuBuilder createPopupMenuBuilder() {
		return new ThreadTreeStateWriter(this);
	}

	protected CallTreePathResolver getPathSelector() {
		return pathSelector;
	}

	protected void onTreeCreated(CallTreeModel model, CallTreeBuilder builder) {
	}

	/**
	 * Explicit path keys take precedence over pendingPathKeys, which are cleared once the tree is
	 * populated.
	 */
	protected synchronized void updateTreeAsync(final TreeHolder holder, CallTreeData callTree,
			final boolean expand, final List<MethodLocation> pathKeys) {
		final CallTreeModel treeModel = buildTreeModel(callTree, holder);
		GuiHelper.runOnEventThread(new Runnable() {
			@Override
			public void run() {
				rebuilding = true;
				populateTree(holder, treeModel, expand,
						pathKeys != null ? pathKeys : pendingPathKeys);
				pendingPathKeys = null;
				rebuilding = false;
			}
		});
	}

	protected boolean shouldExpandByDefault() {
		return false;
	}

	protected void refreshAllPanels() {
		for (TreeHolder holder : getTreePanel().getHolders()) {
			TreeComponent component = holder.getTree();
			if (component instanceof ProfileTree) {
				applyViewSettings((ProfileTree) component);
			}
		}
	}

	/**
	 * Returns early when there are no profile settings. Otherwise the unit scale goes to the tree
	 * and, if present, to the value renderer.
	 */
	protected void applyViewSettings(ProfileTree tree) {
		ProfileSettings profileSettings = getProfileSettings();
		if (profileSettings == null) {
			return;
		}

		UnitFamily unitScale = (UnitFamily) profileSettings.getUnitScale();
		tree.setUnitScale(unitScale);
		ThreadTreeTableRows rowSource = (ThreadTreeTableRows) tree.getRows();
		ValueFormatRenderer renderer = rowSource.getValueRenderer();
		if (renderer != null) {
			renderer.setFormatter(unitScale);
		}
	}

	private void addPathEntries(Object[] pathEntries, List<MethodLocation> keys) {
		// Index 0 is skipped because it is the root. The loop stops at the first node without
		// class info or class id, so no entries after it are added.
		for (int i = 1; i < pathEntries.length; i++) {
			ProfileTreeNode callTreeNode = (ProfileTreeNode) pathEntries[i];

			ClassInfo classInfo = callTreeNode.getMethodRef();
			short sourceLine = callTreeNode.getLineNumber();
			if (classInfo == null || classInfo.getClassId() == null) {
				break;
			}

			keys.add(new MethodLocation(classInfo.getClassId(), sourceLine));
		}
	}

	private CallTreeModel buildTreeModel(CallTreeData callTree, final TreeHolder holder) {
		// The builder is created only when data is present, and it gets the holder's hidden nodes.
		// onTreeCreated is always called and may receive a null builder.
		CallTreeModel treeModel = treePanel.newModel();
		CallTreeBuilder builder = null;
		if (callTree != null) {
			builder = new CallTreeBuilder(this, treeModel, null, true, isHighlightEnabled(),
					getThresholdFraction(), holder.getHiddenNodes());
			callTree.setBuilder(builder);
		}
		onTreeCreated(treeModel, builder);
		return treeModel;
	}

	protected void clearTreeRoot() {
		getTreePanel().currentHolder().clear();
	}

	private void populateTree(TreeHolder holder, CallTreeModel result, boolean expand,
			List<MethodLocation> pathKeys) {
		// The title can differ between rebuilds, so it is read again each time.
		if (valueColumn != null) {
			valueColumn.setHeaderValue(getValueColumnTitle());
		}

		addTreeMapNodes(result);
		// alternate means the old state comes from a different holder's tree. In that case its
		// expanded and collapsed paths are not carried over, though its selection still is.
		boolean alternate = pendingTreeHolder != null && pendingTreeHolder != holder;

		TreeComponent tableTree = pendingTreeHolder != null ? pendingTreeHolder.getTree() : holder.getTree();
		// Cleared before use, so the pending holder affects only this one population.
		pendingTreeHolder = null;
		List<TreePath> expandedPaths = null;
		List<TreePath> collapsedPaths = null;
		TreePath[] selectionPaths = null;
		// A restore memento replaces the live tree's expansion state, and in that case no
		// selection is restored.
		if (restoreState != null) {
			expandedPaths = restoreState.getExpandedPaths();
			collapsedPaths = restoreState.getCollapsedPaths();
			restoreState = null;
		} else {
			if (!alternate) {
				expandedPaths = TreeStateUtil.getExpandedPaths(tableTree);
				collapsedPaths = TreeStateUtil.getCollapsedPaths(tableTree);
			}
			// findNextSelection moves the selection away from a node that is now hidden.
			selectionPaths = findNextSelection(tableTree);
		}

		// The model is sorted before it is installed, so the restored paths are resolved against
		// the final child order.
		result = sortTreeChildren(result);
		holder.setModel(result);
		JTree tree = holder.getTree();
		// When expand is true, none of the old expansion, quick-search or selection state is
		// reapplied.
		if (!expand) {
			TreeStateUtil.collapsePaths(tree, collapsedPaths, pathSelector, new TreeStateUtil.PathMarkerCallback() {
				@Override
				public void mark(TreePath path) {
					// The collapse callback marks collapsed profile nodes as expanded; paths of
					// length 1 (the root alone) are skipped.
					if (path.getPathCount() > 1 && path.getLastPathComponent() instanceof ProfileTreeNode) {
						((ProfileTreeNode) path.getLastPathComponent()).setExpanded(true);
					}
				}
			});

			treePanel.setUpdating(true);
			TreeStateUtil.expandPaths(tree, expandedPaths, pathSelector);
			treePanel.setUpdating(false);

			// The match survives only if the new tree resolves it to a path of the same depth.
			// Otherwise it is dropped and the navigator is refreshed.
			if (quickSearchPath != null) {
				TreePath resolved = TreeStateUtil.findPath(tree, quickSearchPath, pathSelector);
				if (resolved != null && quickSearchPath.getPathCount() == resolved.getPathCount()) {
					quickSearchPath = resolved;
					revealQuickSearchPath();
				} else {
					quickSearchPath = null;
					treeNavigator.refresh();
				}
			} else {
				// Explicit path keys replace the restored selection; they are selected further
				// down.
				if (pathKeys == null) {
					TreeStateUtil.restoreSelection(tree, selectionPaths, pathSelector);
				}
			}
		}

		if (pendingSelectionPath != null) {
			try {
				// If the path no longer resolves, nothing is selected. Either way the pending path
				// is cleared in finally.
				pendingSelectionPath = pathSelector.resolve(pendingSelectionPath, result);
				if (pendingSelectionPath != null) {
					tree.setSelectionPath(pendingSelectionPath);
				}
			} finally {
				pendingSelectionPath = null;
			}
		} else if (pathKeys != null) {
			selectPaths(pathKeys);
		}

		// The history item's after-state is applied once; setRestoring(true) keeps later rebuilds
		// from applying it again.
		ThreadTreeHistoryItem historyItem = summaryState.getHistoryItem();
		if (historyItem != null) {
			ThreadTreeMemento state = historyItem.getAfter();
			if (!state.isRestoring()) {
				applyViewState(state);
				state.setRestoring(true);
			}
		}

		holder.setLoaded(true);
		holder.complete();
		treePanel.refresh();
		updateHideControls();

		// In tree-map mode, the view's selected node is looked up in the new model. A match on the
		// root clears the selection. The result, or the root when nothing was selected, becomes
		// the view's current node.
		if (getDisplayMode() == DisplayMode.TREE_MAP) {
			ProfileTreeView view = holder.getView();
			TreePath rootPath = null;
			TreeNodeBase selected = view.getSelectedNode();
			if (selected != null) {
				rootPath = new TreePath(selected.getPath());
				rootPath = pathSelector.resolve(rootPath, result);
				TreeNodeBase node = (TreeNodeBase) rootPath.getLastPathComponent();
				if (node == result.getRoot()) {
					view.clearSelection();
				} else {
					view.selectNode(node);
				}
			} else {
				rootPath = new TreePath(result.getRoot());
			}
			view.setCurrentNode((TreeNodeBase) rootPath.getLastPathComponent());
			view.repaint();
		}
	}

	protected void applyViewState(ThreadTreeMemento state) {
		populateViewState(state);
	}

	/**
	 * pendingPath takes precedence over the live selection and is consumed here. The memento then
	 * captures the keys, the selection data, and the expanded and collapsed paths.
	 */
	protected void populateViewState(ThreadTreeMemento state) {
		JTree tree = treePanel.currentHolder().getTree();
		List<CallTreeEntry> selectedKeys;
		if (pendingPath != null) {
			selectedKeys = pathToKeys(pendingPath);
		} else {
			selectedKeys = getSelectedKeys();
		}
		pendingPath = null;
		state.captureState(selectedKeys, buildSelectionData(), TreeStateUtil.getExpandedPaths(tree),
				TreeStateUtil.getCollapsedPaths(tree));
	}

	/**
	 * Acts only on a single selection below the root. If the selected node matches any hidden key,
	 * the selection moves to the next sibling, else to the previous sibling, else to the parent
	 * unless that parent is the root. For example, hiding C among A,B,C moves the selection to B.
	 */
	private TreePath[] findNextSelection(JTree tree) {
		TreePath[] selectionPaths = tree.getSelectionPaths();
		if (selectionPaths != null && selectionPaths.length == 1 && selectionPaths[0].getPathCount() > 1) {
			DefaultMutableTreeNode lastPathComponent = (DefaultMutableTreeNode) selectionPaths[0].getLastPathComponent();
			if (lastPathComponent instanceof ProfileTreeNode) {
				CallTreeEntry entry = ((ProfileTreeNode) lastPathComponent).getData();
				for (HiddenNodeKey nodeKey : treePanel.currentHolder().getHiddenNodes()) {
					if (nodeKey.matches(entry)) {
						DefaultMutableTreeNode nextSelection = lastPathComponent.getNextSibling();
						if (nextSelection == null) {
							nextSelection = lastPathComponent.getPreviousSibling();
						}
						if (nextSelection == null && lastPathComponent.getParent().getParent() != null) {
							nextSelection = (DefaultMutableTreeNode) lastPathComponent.getParent();
						}
						if (nextSelection != null) {
							selectionPaths[0] = new TreePath(nextSelection.getPath());
						}
					}
				}
			}
		}
		return selectionPaths;
	}

	/**
	 * Walks every node in postorder and expands its path, with the panel's updating flag set for
	 * the whole walk.
	 */
	protected void expandAllPaths(JTree tree) {
		treePanel.setUpdating(true);
		@SuppressWarnings("unchecked")
		Enumeration<DefaultMutableTreeNode> rootPath = ((DefaultMutableTreeNode) tree.getModel().getRoot()).postorderEnumeration();
		while (rootPath.hasMoreElements()) {
			DefaultMutableTreeNode mutableTreeNode = rootPath.nextElement();
			tree.expandPath(new TreePath(mutableTreeNode.getPath()));
		}
		treePanel.setUpdating(false);
	}

	/**
	 * Only the root's direct children are sorted, and each is resolved before it is compared. They
	 * are moved from the old root to the root of a new model copied from the old one, which leaves
	 * the old root empty.
	 */
	private CallTreeModel sortTreeChildren(CallTreeModel callTreeModel) {
		if (nodeComparator == null) {
			return callTreeModel;
		}

		DefaultMutableTreeNode root = (DefaultMutableTreeNode) callTreeModel.getRoot();
		List<ProfileTreeNode> children = new ArrayList<ProfileTreeNode>(root.getChildCount());
		for (int i = 0; i < root.getChildCount(); i++) {
			ProfileTreeNode callTreeNode = (ProfileTreeNode) root.getChildAt(i);
			callTreeNode.ensureResolved();
			children.add(callTreeNode);
		}
		Collections.sort(children, nodeComparator);
		root.removeAllChildren();

		CallTreeModel sorted = treePanel.newModel();
		sorted.copyFrom(callTreeModel);
		root = (DefaultMutableTreeNode) sorted.getRoot();
		for (ProfileTreeNode callTreeNode : children) {
			root.add(callTreeNode);
		}
		return sorted;
	}

	/**
	 * Walks the path from index 1 and reuses an existing branch with the same class id and line
	 * number, otherwise adds a branch built from the node's data. It stops at the first node that
	 * is not a ProfileTreeNode or has no class info.
	 */
	private void buildNodeChain(CallTreeData summary, TreePath treePath) {
		CallTreeData chainRoot = summary;
		int pathCount = treePath.getPathCount();
		for (int i = 1; i < pathCount; i++) {
			Object pathNode = treePath.getPathComponent(i);
			if (!(pathNode instanceof ProfileTreeNode)) {
				break;
			}

			ProfileTreeNode node = (ProfileTreeNode) pathNode;
			ClassInfo classInfo = node.getMethodRef();
			if (classInfo == null) {
				break;
			}

			Long classId = classInfo.getClassId();
			short lineNumber = node.getLineNumber();
			boolean found = false;
			for (Iterator<CallTreeData> iterator = chainRoot.childIterator(); iterator.hasNext(); ) {
				CallTreeData branch = iterator.next();
				CallTreeEntry entry = branch.getEntry();
				if (entry.getId().equals(classId) && entry.getLineNumber() == lineNumber) {
					chainRoot = branch;
					found = true;
					break;
				}
			}

			if (!found) {
				CallTreeData branch = new CallTreeData(node.getData());
				chainRoot.addChild(branch);
				chainRoot = branch;
			}
		}
	}

	public void expandSingleChild(ProfileTreeNode callTreeNode) {
		// Acts only when there is exactly one child; that child's path is expanded.
		if (callTreeNode.getChildCount() == 1) {
			DefaultMutableTreeNode firstChild = (DefaultMutableTreeNode) callTreeNode.getFirstChild();
			TreePath path = new TreePath(firstChild.getPath());
			treePanel.currentHolder().getTree().expandPath(path);
		}
	}

	public boolean canExpandNode(ProfileTreeNode node) {
		return false;
	}

	/**
	 * Every node matching the key sequence is made visible, but only the first is selected and
	 * scrolled to. If nothing matches, the selection is left unchanged.
	 */
	protected void selectPaths(List<MethodLocation> pathKeys) {
		TreeHolder holder = treePanel.currentHolder();
		ProfileTreeNode rootNode = (ProfileTreeNode) holder.getModel().getRoot();
		List<ProfileTreeNode> selectionList = new ArrayList<ProfileTreeNode>();
		collectMatchingNodes(rootNode, pathKeys, selectionList);

		JTree tree = holder.getTree();
		treePanel.setUpdating(true);
		boolean first = true;
		for (ProfileTreeNode callTreeNode : selectionList) {
			TreePath path = new TreePath(callTreeNode.getPath());
			tree.makeVisible(path);
			if (first) {
				tree.scrollPathToVisible(path);
				tree.setSelectionPath(path);
				first = false;
			}
		}
		treePanel.setUpdating(false);
	}

	/**
	 * Each level consumes one key: key 0 filters this node's children, and the remaining keys are
	 * applied below each match. For example, keys [A,B] collect every B child under every A child
	 * of the start node. An empty key list collects nothing.
	 */
	private void collectMatchingNodes(ProfileTreeNode profileTreeNode, List<MethodLocation> pathKeys,
			List<ProfileTreeNode> resultList) {
		if (pathKeys.isEmpty()) {
			return;
		}

		MethodLocation methodLocation = pathKeys.get(0);
		List<ProfileTreeNode> childList = profileTreeNode.getFilteredChildren(methodLocation);
		if (pathKeys.size() == 1) {
			resultList.addAll(childList);
		} else {
			for (ProfileTreeNode callTreeNode : childList) {
				collectMatchingNodes(callTreeNode, pathKeys.subList(1, pathKeys.size()), resultList);
			}
		}
	}

	protected List<CallTreeEntry> getSelectedKeys() {
		TreeHolder holder = getActiveTreePanel();
		if (holder != null) {
			return pathToKeys(holder.getTree().getSelectionPath());
		}
		return null;
	}

	/**
	 * Returns null for a null path. The root is skipped, and the walk stops at the first node that
	 * is not a ProfileTreeNode, so a path holding only the root gives an empty list.
	 */
	protected List<CallTreeEntry> pathToKeys(TreePath selectionPath) {
		if (selectionPath != null) {
			Object[] pathArray = selectionPath.getPath();
			if (pathArray != null) {
				List<CallTreeEntry> keys = new ArrayList<CallTreeEntry>();
				for (int i = 1; i < pathArray.length; i++) {
					Object pathNode = pathArray[i];

					if (!(pathNode instanceof ProfileTreeNode)) {
						break;
					}

					keys.add(((ProfileTreeNode) pathNode).getData());
				}
				return keys;
			}
		}
		return null;
	}

	/**
	 * Returns unless at least one path ends in a ProfileTreeNode. Only keys not already hidden are
	 * offered; if there are none, no dialog appears. The wording is plural whenever more than one
	 * path was selected. The keys are added only on YES.
	 */
	public void hideSelectedNodes(TreePath[] paths) {
		if (!containsTreeNode(paths)) {
			return;
		}

		List<HiddenNodeKey> hiddenNodes = getTreePanel().currentHolder().getHiddenNodes();
		List<HiddenNodeKey> unhiddenNodes = new ArrayList<HiddenNodeKey>();
		for (TreePath treePath : paths) {
			Object pathNode = treePath.getLastPathComponent();
			HiddenNodeKey nodeKey = new HiddenNodeKey((ProfileTreeNode) pathNode);
			if (!hiddenNodes.contains(nodeKey)) {
				unhiddenNodes.add(nodeKey);
			}
		}

		String s = paths.length > 1 ? "nodes" : "node";
		if (unhiddenNodes.size() > 0 && GuiHelper.selectEnumWithSettings(this,
				"<html>Really hide the selected " + s + "?<br><br>" +
						"The " + s + " will only be hidden for the current view parameters.<br><br>" +
						"You can show hidden " + s + "s again by choosing <b>View->Show Hidden</b> from the main menu.",
				YesNo.YES, YesNo.NO, 3, HelpTopic.HIDE_NODE)
				== YesNo.YES) {
			hiddenNodes.addAll(unhiddenNodes);
			onHiddenNodesChanged();
			updateHideControls();
		}
	}

	private boolean containsTreeNode(TreePath[] paths) {
		for (TreePath treePath : paths) {
			if (treePath.getLastPathComponent() instanceof ProfileTreeNode) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The dialog is created once and reused. isCancelled is read right after setVisible(true),
	 * which relies on the dialog blocking. The chosen nodes are removed from the current holder's
	 * hidden list.
	 */
	public void manageHiddenNodes() {
		if (hiddenNodesDialog == null) {
			hiddenNodesDialog = new HiddenNodesDialog(getOwner(), this);
		}
		TreeHolder panel = getTreePanel().currentHolder();
		hiddenNodesDialog.setNodes(panel.getHiddenNodes());
		hiddenNodesDialog.setVisible(true);
		if (hiddenNodesDialog.isCancelled()) {
			return;
		}

		panel.getHiddenNodes().removeAll(hiddenNodesDialog.getSelectedNodes());
		onHiddenNodesChanged();
	}

	protected NodeFilter createNodeFilter() {
		return new NodeFilter(getAggregationLevel());
	}

	/**
	 * The root, which has no parent, is never selectable.
	 */
	public boolean isSelectableNode(DefaultMutableTreeNode node) {
		return node.getParent() != null && node instanceof ProfileTreeNode;
	}

	public boolean hasSourceLocation(DefaultMutableTreeNode node) {
		if (node.getParent() != null && node instanceof ProfileTreeNode) {
			CallNodeData classInfo = ((ProfileTreeNode) node).getClassInfo();
			if (classInfo != null && classInfo.hasSourceInfo()) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void buildToolbar(ToolbarLayout toolbarLayout) {
		super.buildToolbar(toolbarLayout);

		if (isFilterSupported()) {
			// The button starts hidden; updateHideControls shows it once nodes are hidden.
			hideNodesButton = hideNodesAction.createButton(true);
			hideNodesButton.setVisible(false);
			toolbarLayout.addAligned(hideNodesButton, ToolbarLayout.RIGHT);
		}
		if (hasSummaryPanel()) {
			toolbarLayout.addComponent(summaryState.getSummaryPanel(), ToolbarLayout.TRAILING);
			toolbarLayout.addComponent(summaryState.getSummaryButton(), ToolbarLayout.TRAILING);
			toolbarLayout.addSpacer(ToolbarLayout.TRAILING);
		}
	}

	protected boolean hasSummaryPanel() {
		return false;
	}

	@Override
	protected int getPreferredWidth() {
		return 380;
	}

	@Override
	protected int getPreferredHeight() {
		return 200;
	}

	@Override
	protected boolean isTreeSupported() {
		return super.isTreeSupported() && getDisplayMode() != DisplayMode.TREE_MAP;
	}

	public TreeDetails createTreeRenderer(JTree tree) {
		return new TreeDetails(this, tree);
	}

	@Override
	protected boolean isNotTreeMap() {
		return getDisplayMode() != DisplayMode.TREE_MAP;
	}

	@Override
	protected void addExportProperties(List<SelectableItem> properties) {
		super.addExportProperties(properties);
		if (hasViewModes()) {
			properties.add(new SelectableItem("View mode", getDisplayMode().toString()));
		}
	}

	@Override
	public boolean isValidSettings(Properties properties, ExportSettings exportSettings) {
		// With view modes, both the option check and the viewmode property must pass.
		if (!super.isValidSettings(properties, exportSettings)) {
			return false;
		}

		if (hasViewModes()) {
			return validateOption(properties, exportSettings, "") &&
					getViewModeControl().isValidMode(properties.getProperty(viewModeKey));
		}
		return true;
	}

	/**
	 * Tree-map mode returns 20 whatever the argument. Otherwise it returns 10000 when treeMap is
	 * true or in no-GUI mode, and 0 in all other cases.
	 */
	protected int getExpansionThreshold(boolean treeMap) {
		if (getDisplayMode() == DisplayMode.TREE_MAP) {
			return 20;
		}

		if (treeMap || FrontendApplication.getInstance().isNoGui()) {
			return 10000;
		} else {
			return 0;
		}
	}

	public JPanel wrapPanel(JPanel panel) {
		return panel;
	}

	@Override
	public void resetToTreeMode() {
		// Stores the path of the view's current node, which the next populateTree resolves against
		// the new model and selects.
		pendingSelectionPath = new TreePath(getDetails().getView().getPath());
		getViewModeControl().setMode(DisplayMode.TREE);
	}

	public void onNodeDataChanged(ProfileTreeNode node, CallTreeData data) {
	}

	public void refreshTreeLayout() {
		TreeHolder holder = getTreePanel().currentHolder();
		if (holder != null) {
			holder.getTree().refreshLayout();
		}
	}

	@Override
	public void onLayoutChanged() {
		super.onLayoutChanged();
		refreshTreeLayout();
	}

	public Object transformQueryString(String queryString) {
		return queryString;
	}

	/**
	 * Sort column 0 compares long text in natural string order. Time, average and count sort
	 * larger values first, and isSortReversed flips the result. Columns match createColumnModel:
	 * with an average column, 2 is average and 3 is count; without it, 2 is count. Any other
	 * column returns 0.
	 */
	public class NodeComparator implements Comparator<ProfileTreeNode> {
		@Override
		public int compare(ProfileTreeNode o1, ProfileTreeNode o2) {
			int result = 0;

			int averageColumn;
			int countColumn;
			if (hasAverageColumn()) {
				averageColumn = 2;
				countColumn = 3;
			} else {
				averageColumn = -1;
				countColumn = 2;
			}

			int sortColumn = getSortColumn();
			if (sortColumn == 0) {
				result = o1.getLongText().compareTo(o2.getLongText());
			} else if (sortColumn == 1) {
				result = compareLongs(o1.getData().getTime(), o2.getData().getTime());
			} else if (sortColumn == averageColumn) {
				int count1 = o1.getData().getCount();
				int count2 = o2.getData().getCount();
				long t1 = o1.getData().getTime();
				long t2 = o2.getData().getTime();
				// A count of 0 falls back to the raw time; for example, time 900 with count 3
				// compares as 300.
				result = compareLongs(count1 == 0 ? t1 : t1 / count1, count2 == 0 ? t2 : t2 / count2);
			} else if (sortColumn == countColumn) {
				result = compareInts(o1.getData().getCount(), o2.getData().getCount());
			}
			return result * (isSortReversed() ? -1 : 1);
		}

		@Override
		public boolean equals(Object obj) {
			// Two comparators are equal only if they are the same instance.
			return obj == this;
		}

		protected int compareFloats(float float1, float float2) {
			if (float1 > float2) {
				return -1;
			}

			if (float1 < float2) {
				return 1;
			}

			return 0;
		}

		protected int compareInts(int int1, int int2) {
			if (int1 > int2) {
				return -1;
			}

			if (int1 < int2) {
				return 1;
			}

			return 0;
		}

		protected int compareLongs(long long1, long long2) {
			if (long1 > long2) {
				return -1;
			}

			if (long1 < long2) {
				return 1;
			}

			return 0;
		}
	}

	/**
	 * A daemon thread, so it does not keep the JVM alive. It handshakes with awaitSearchStart and
	 * submitSearch through its own monitor.
	 */
	private class QuickSearchThread extends Thread {
		private SearchMode pendingSearch;
		private boolean ready = false;

		public QuickSearchThread() {
			setDaemon(true);
			setName("Quicksearch daemon thread for " + AbstractTreeView.this.getName());
		}

		public synchronized void submitSearch(SearchMode searchMode) {
			pendingSearch = searchMode;
			notify();
		}

		/**
		 * Runs on the event thread. Resetting the id sends later responses back to the holder, and
		 * notify wakes the search thread blocked in waitForLoad.
		 */
		public synchronized void handleTreeUpdate(CallTreeResponse response) {
			pendingRequestId = -1;
			treePanel.currentHolder().onResponse(response);
			notify();
		}

		/**
		 * Waits only if run has not yet set ready; run notifies after setting it.
		 */
		public synchronized void awaitSearchStart() {
			if (!ready) {
				try {
					wait();
				} catch (InterruptedException ignored) {
				}
			}
		}

		@Override
		public void run() {
			// The first pass sets ready and notifies awaitSearchStart, and every pass then waits
			// for submitSearch. An interrupt ends the loop. Exceptions are printed so the thread
			// survives, and searchInProgress is cleared in finally.
			while (true) {
				synchronized (this) {
					if (!ready) {
						ready = true;
						notify();
					}
					try {
						wait();
					} catch (InterruptedException e) {
						break;
					}
				}

				searchInProgress = true;
				try {
					boolean foundMatch = searchTree(pendingSearch);
					treeNavigator.finishSearch(foundMatch);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					searchInProgress = false;
				}
			}
		}

		/**
		 * The search starts at the previous match, else the current selection, else the root. Next
		 * and previous first step one node away, so the current match is not found again. A normal
		 * search that started mid-tree gets a second pass from the root. Next and previous report
		 * true even without a match.
		 */
		private boolean searchTree(SearchMode searchMode) {
			TreeHolder holder = treePanel.currentHolder();
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) holder.getModel().getRoot();
			TreePath selectedPath = holder.getTree().getSelectionPath();
			if (quickSearchPath == null && selectedPath != null) {
				quickSearchPath = selectedPath;
			}
			DefaultMutableTreeNode node = quickSearchPath == null ? root :
					(DefaultMutableTreeNode) quickSearchPath.getLastPathComponent();
			if (searchMode == SearchMode.QUICKSEARCH_NEXT) {
				node = node.getNextNode();
			} else if (searchMode == SearchMode.QUICKSEARCH_PREVIOUS) {
				node = node.getPreviousNode();
			}

			return searchNodes(node, searchText, holder, searchMode) ||
					(searchMode == SearchMode.QUICKSEARCH_NORMAL &&
							quickSearchPath != null && searchNodes(root, searchText, holder, searchMode))
					|| searchMode != SearchMode.QUICKSEARCH_NORMAL;
		}

		/**
		 * Walks nodes in preorder, or in reverse for previous, until a match, the end, or
		 * cancellation. Only nodes with a method reference are tested against the text.
		 */
		private boolean searchNodes(DefaultMutableTreeNode node, String text,
				TreeHolder holder, SearchMode searchMode) {
			TreePath oldPath = quickSearchPath;
			while (node != null && !searchCancelled) {
				if (node instanceof ProfileTreeNode) {
					ProfileTreeNode callTreeNode = (ProfileTreeNode) node;
					if (callTreeNode.getData() == CallTreeData.EMPTY_ENTRY) {
						// placeholder for children that are not loaded yet: load them and continue from the neighbour
						DefaultMutableTreeNode next;
						// The neighbour chosen lies on the side already searched. After the
						// parent's children load, the loop's normal step from that neighbour
						// reaches what now sits at the placeholder's place. If no request was
						// sent, the walk simply steps past the placeholder.
						if (searchMode == SearchMode.QUICKSEARCH_PREVIOUS) {
							next = node.getNextNode();
						} else {
							next = node.getPreviousNode();
						}
						if (waitForLoad(holder, (ProfileTreeNode) callTreeNode.getParent())) {
							if (next == null) {
								System.err.println("null node");
								return false;
							}

							node = next;
						}
					} else {
						if (callTreeNode.getMethodRef() != null) {
							if (SearchMatcher.matches(callTreeNode.getLongText(), quickSearchSkipChars, text,
									false)) {
								// match
								quickSearchPath = new TreePath(callTreeNode.getPath());
								highlightMatch(holder, oldPath);
								return true;
							}
						}
					}
				}

				if (searchMode == SearchMode.QUICKSEARCH_PREVIOUS) {
					node = node.getPreviousNode();
				} else {
					node = node.getNextNode();
				}
			}
			return false;
		}

		/**
		 * The request id is written under the view's lock, the same lock onMessage holds when
		 * comparing it. This thread's monitor stays held until wait() releases it, so
		 * handleTreeUpdate cannot notify before the wait begins. Returns true only when a request
		 * went out.
		 */
		private synchronized boolean waitForLoad(TreeHolder holder, ProfileTreeNode node) {
			synchronized (AbstractTreeView.this) {
				pendingRequestId = holder.requestExpansion(node, 10, 0, false);
			}

			if (pendingRequestId > 0) {
				try {
					wait();
				} catch (InterruptedException ignored) {
				}
				return true;
			}
			return false;
		}

		/**
		 * Runs on the event thread. The previous match row is repainted so its old highlight
		 * disappears, then the new match is revealed.
		 */
		private void highlightMatch(final TreeHolder holder, final TreePath path) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					((ThreadTreeCellRenderer) holder.getTree().getCellRenderer())
							.highlight(treeNavigator.getSearchMode(), quickSearchPath);
					if (path != null) {
						holder.getModel().nodeChanged((TreeNode) path.getLastPathComponent());
					}
					revealQuickSearchPath();
				}
			});
		}
	}
}
