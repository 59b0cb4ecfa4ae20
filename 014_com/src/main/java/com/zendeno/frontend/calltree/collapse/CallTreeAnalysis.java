/*
 * Shows one analysis result (R) from an AbstractAnalysis provider as a call tree, with a header
 * panel (D) above it and the provider's filter toolbar below it. The provider decides most of the
 * display: columns, renderer, node presenters, settings page and info entries. setProvider
 * installs a new provider and result, and refresh takes the root from that result. Refresh applies
 * the stack-trace tree's profile filters, then refreshTree applies any class filter typed in the
 * toolbar, before the base view redraws. The header and toolbar exist only after initialize, and
 * toggleAction only after initSortActions, so methods that touch them need those to have run
 * first.
 */
package com.zendeno.frontend.calltree.collapse;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.gui.tooltip.BalloonTooltip;
import com.zendeno.core.agent.AgentCommand;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.core.recording.ProbeSelection;
import com.zendeno.core.recording.ProfileFilters;
import com.zendeno.core.agent.recording.ThreadStatusSelection;
import com.zendeno.core.recording.tree.HotspotRequest;
import com.zendeno.core.agent.recording.tree.HotspotRequestMode;
import com.zendeno.core.snapshot.EntryListData;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.calltree.ClassSelection;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.filter.FilterMode;
import com.zendeno.core.filter.FilteredTreeVisitor;
import com.zendeno.core.filter.TreeFilter;
import com.zendeno.core.filter.TreeResult;
import com.zendeno.core.filter.ViewBuilder;
import com.zendeno.core.filter.ViewFilter;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.viewsettings.NoticeComponent;
import com.zendeno.frontend.viewsettings.SettingsPage;
import com.zendeno.frontend.widgets.DetailProvider;
import com.zendeno.frontend.gui.widgets.InfoEntry;
import com.zendeno.frontend.widgets.UpdateListener;
import com.zendeno.frontend.widgets.ViewFilterPanel;
import com.zendeno.frontend.widgets.ViewFilterType;
import com.zendeno.frontend.selector.threads.ThreadGroup;
import com.zendeno.frontend.selector.threads.ThreadSelection;
import com.zendeno.frontend.calltree.ContextMenu;
import com.zendeno.frontend.calltree.TreeFilters;
import com.zendeno.frontend.gui.widgets.values.ValueKind;
import com.zendeno.frontend.views2.CpuView;
import com.zendeno.frontend.views2.CpuViewBase;
import com.zendeno.frontend.analysis.actions.AbstractAnalysis;
import com.zendeno.frontend.analysis.actions.AbstractTimeView;
import com.zendeno.frontend.analysis.actions.AllocationsView;
import com.zendeno.frontend.analysis.actions.AnalysisAction;
import com.zendeno.frontend.analysis.actions.AnalysisOptions;
import com.zendeno.frontend.analysis.actions.AnalyzeMenu;
import com.zendeno.frontend.calltree2.AbstractCallTreeEntry;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.calltree2.ActionSupport;
import com.zendeno.frontend.calltree2.CallTreeBuilder;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.views.cpu.calltree.CallTreeModel;
import com.zendeno.frontend.views.cpu.calltree.CallTreeViewNode;
import com.zendeno.frontend.calltree2.PayloadTreeNode;
import com.zendeno.frontend.views.cpu.calltree.StateFilterInfo;
import com.zendeno.frontend.calltree2.StatsAction;
import com.zendeno.frontend.views.cpu.calltree.ThreadFilterInfo;
import com.zendeno.frontend.views.cpu.calltree.stacktrace.StackTraceTree;
import com.zendeno.frontend.threadtree.TimeDisplayInfo;
import com.zendeno.frontend.recordedobjects.RecordedObjectsModes;
import com.zendeno.frontend.j.allocationview.AllocationResolver;
import com.zendeno.settings.ProbeType;
import com.zendeno.view.PercentageBarSettings;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public abstract class CallTreeAnalysis<R extends TreeResult, D extends HeaderBase<R>> extends AbstractCallTreeView 
	implements UpdateListener, TreeFilters.DescriptionFilter, TimeDisplayInfo, CallTreeSource, AllocationResolver, RecordedObjectsModes
{
	/**
	 * Returned by getKey for every instance, so all analysis views share one key.
	 */
	private static final String ANALYSES_KEY = "zendeno.callTree.analyses";

	/**
	 * Header built by the subclass's createTree inside initialize; null before that.
	 */
	private D tree;
	/**
	 * Created by the provider in initialize after the base initialization; withClassFilter,
	 * isPayloadMode and createViewFilter dereference it.
	 */
	private ViewFilterPanel toolbar;
	/**
	 * Action given at construction and passed back to the provider when it builds analysis
	 * actions.
	 */
	private AnalysisAction analysisSource;

	/**
	 * Supplies most of this view's behavior; replaced by setProvider.
	 */
	private AbstractAnalysis provider;
	/**
	 * Result last passed to setProvider; getRootFilter and getResult read it, so it must be set
	 * before any refresh.
	 */
	private R root;
	/**
	 * Settings page built lazily by getSettings and reused afterwards; setProvider reuses the
	 * cached page.
	 */
	private SettingsPage filterPanel;
	
	/**
	 * Provider of the view that mergeFrom copied state from; setProvider clears it.
	 */
	private AbstractAnalysis viewFilter;

	/**
	 * Created in initSortActions; activation, deactivation, menu and toolbar code all dereference
	 * it.
	 */
	private AnalyzeMenu toggleAction;
	
	
	/**
	 * Only stores the provider and source; the header and toolbar are built later, in initialize.
	 */
	public CallTreeAnalysis(CpuViewBase cpuView, AbstractAnalysis provider, AnalysisAction source)
	{
		super(cpuView);
		this.provider = provider;
		this.analysisSource = source;
	}
	
	/**
	 * Called once from initialize before the base initialization, so the header exists when base
	 * setup runs.
	 */
	protected abstract D createTree();
	
	@Override
	public String getKey()
	{
		return ANALYSES_KEY;
	}
	
	public AnalysisAction getSource()
	{
		return analysisSource;
	}

	@Override
	public AnalyzeMenu getAnalyzeMenu()
	{
		return toggleAction;
	}
	
	public AbstractAnalysis getViewFilter()
	{
		return viewFilter;
	}
	
	@Override
	public PercentageBarSettings<?> getTableSpec()
	{
		// Built by the provider on each call from the session configuration and the class-filter
		// flag.
		return provider.createTableSpec(((SessionFrame) getMainFrame()).getSessionConf(), hasClassFilter());
	}

	@Override
	public CallTreeViewNode createTreeNode(CallTreeNode src, CallTreeModel callTree)
	{
		return provider.createTreeNode(src, callTree, hasClassFilter());
	}

	@Override
	protected ActionSupport createTreeHolder()
	{
		return new TreeHolder(this);
	}
	
	@Override
	protected boolean isTreeMapEnabled()
	{
		return false;
	}

	@Override
	public TreeCellRenderer createCellRenderer()
	{
		return provider.createRenderer(this);
	}
	
	@Override
	public boolean canHandle(String key)
	{
		return false;
	}
	
	@Override
	public SettingsPage getSettings()
	{
		// Returns null while settings are disabled or no provider is set; after a page is created,
		// the same page is returned from then on.
		if (filterPanel == null && isSettingsEnabled() && provider != null) {
			filterPanel = provider.createView((SessionFrame) getMainFrame(), hasClassFilter());
		}

		return filterPanel;
	}
	
	@Override
	protected ProbeSelection getCallTreeData()
	{
		return provider.getProbeSelection();
	}

	protected boolean hasClassFilter() 
	{
		return false;
	}

	/**
	 * Order matters: the header gets the new provider and result before refresh reads the result.
	 * The toolbar text is cleared so an old class filter is not applied to the new tree. Requires
	 * initialize to have run.
	 */
	public void setProvider(AbstractAnalysis provider, R root)
	{
		this.provider = provider;
		viewFilter = null;

		this.root = root;
		tree.setAnalysis(provider, root);
		tree.applyResult(root);
		
		getToolbar().setFilterText("");

		refresh(true);
		setSelectionSpec(getSettings());
	}

	/**
	 * Takes the root from the stored result. If a stack-trace tree exists, its state goes to the
	 * header and its profile filters are applied. The third filterTree argument is true only for a
	 * provider that is neither recursive nor aggregated; the fourth is true for any non-recursive
	 * provider. A recursive provider therefore passes false for both. Without a stack-trace tree,
	 * the unfiltered root is passed on.
	 */
	public void refresh(boolean resetExpansion) 
	{
		CallTreeNode newRoot = getRootFilter();
		StackTraceTree stackTreeData = getStackTraceTree();
		if (stackTreeData != null) {
			if (resetExpansion) {
				stackTreeData.resetExpansion();
			}

			tree.updateState(stackTreeData.getState());
			
			ProfileFilters filters = stackTreeData.getFilters();
			boolean isRecursive = provider.isRecursive();
			newRoot = new TreeFilter().filterTree(newRoot, filters, !isRecursive && !provider.isAggregated(), !isRecursive);
		}

		refreshTree(newRoot, resetExpansion, null);
	}
	
	@Override
	public synchronized void refreshTree(CallTreeNode root, boolean refresh, List<ObjectLocation> items)
	{
		// Every path into refreshTree, including calls from the base class, gets the toolbar class
		// filter before drawing.
		root = withClassFilter(root, FilterMode.DEFAULT);
		super.refreshTree(root, refresh, items);
	}
	
	/**
	 * Returns the root unchanged unless the toolbar type is CLASSES and its text is non-empty; for
	 * example, with text "" nothing is filtered.
	 */
	private CallTreeNode withClassFilter(CallTreeNode root, FilterMode mode)
	{
		ViewFilterType filterMode = toolbar.getSelection().getType();
		if (filterMode == ViewFilterType.CLASSES) {
			String filterText = toolbar.getFilterText();
			if (filterText != null && !filterText.isEmpty()) {
				ClassSelection filter = new ClassSelection(filterText, toolbar.getSelection());
				
				ClassSelection blacklist = null;
				// The provider's probe serves as the blacklist only when it is a ClassSelection;
				// otherwise null is passed.
				if (provider.getProbe() instanceof ClassSelection) {
					blacklist = (ClassSelection) provider.getProbe();
				}

				// Filtering also depends on whether the connection records with dynamic
				// instrumentation and on the session's profiling class filters.
				root = FilteredTreeVisitor.createFilteredTree(root, getViewContext(), ((SessionFrame) getMainFrame()).getConnection().getRecordingType() == MethodRecordingType.DYNAMIC_INSTRUMENTATION, getViewContext().getSessionInfo(),
						((SessionFrame) getMainFrame()).getSessionConf().getProfilingSettings().getClassFilters(), blacklist, filter, mode, isFilteredSubtree(), skipsMerging());
			}
		}
		return root;
	}
	
	protected boolean skipsMerging()
	{
		return false;
	}
	
	/**
	 * True only for a recursive provider in a view that does not skip merging.
	 */
	private boolean isFilteredSubtree()
	{
		return !skipsMerging() && provider.isRecursive();
	}
	
	@Override
	public void onReloadRequested()
	{
		super.onReloadRequested();
		// Rebuilds from the stored result and keeps the current expansion.
		refresh(false);
	}

	@Override
	protected void initialize()
	{
		// The header must exist before base initialization. The toolbar is built afterwards
		// because createFilterPanel receives this view.
		tree = createTree();
		super.initialize();
		toolbar = provider.createFilterPanel(this);
	}
	
	protected D getTree() 
	{
		return tree;
	}

	@Override
	protected void layoutPanels()
	{
		super.layoutPanels();
		
		JPanel panel = getPanel();
		// The header sits above the tree and the filter toolbar below it.
		panel.add(tree, BorderLayout.NORTH);
		panel.add(toolbar, BorderLayout.SOUTH);
		
		updateLayout();
	}

	@Override
	protected void onInitialized()
	{
		super.onInitialized();

		// Registers for toolbar updates; notifyUpdate then refreshes the tree through
		// onNodesHidden.
		getToolbar().addListener(this);
	}

	@Override
	public ViewFilterPanel<?> getToolbar() 
	{
		return toolbar;
	}

	@Override
	protected synchronized int compareNodes(CallTreeViewNode p1, int sort, int fragSort) 
	{
		return -1;
	}
	
	@Override
	protected boolean canExpandNode(DefaultMutableTreeNode node)
	{
		return false;
	}

	@Override
	public void onDeactivated()
	{
		super.onDeactivated();

		toggleAction.setEnabled(false);
	}
	
	@Override
	public void onActivated()
	{
		super.onActivated();
		
		// Each activation resets the thread selection to all groups.
		setThreadSelection(new ThreadSelection(ThreadGroup.ALL_GROUPS));
		toggleAction.updateState();
	}
	
	@Override
	protected boolean shouldRefreshWorker() 
	{
		return false;
	}
	
	@Override
	public void onDeactivating()
	{
		// The toggle state is updated before the base deactivation runs.
		toggleAction.updateState();
		super.onDeactivating();
	}

	@Override
	protected void populateToolBarButtons(List<InfoEntry> entries)
	{
		super.populateToolBarButtons(entries);
		provider.addActions(entries);
		
		ThreadFilterInfo.addTo(entries, provider.getThreadFilter(), getViewContext());
		StateFilterInfo.addTo(entries, provider.getStateFilter());
		
		// The "View filter" entry is added only when the probe has a non-empty description.
		String p = provider.getProbe().getDescription();
		if (p != null && !p.isEmpty()) {
			entries.add(new InfoEntry("View filter", p));
		}
		
		tree.addActions(entries);
	}
	
	@Override
	public void onTimeChanged(long viewTime)
	{
		// Only time-based providers react to time changes; any other provider ignores them.
		if (provider instanceof AbstractTimeView) {
			
			requestAnalysis(viewTime, (AbstractTimeView) provider);
		}
	}

	/**
	 * Opens the CPU view's analysis at the given time, using the timeline's source, mode,
	 * aggregation, thread status and filters.
	 */
	protected void requestAnalysis(long viewTime, AbstractTimeView timeline)
	{
		ClassSelection classFilter = null;
		if (timeline.getProbe() instanceof ClassSelection) {
			classFilter = (ClassSelection) timeline.getProbe();
			// An empty class selection becomes null, so the CPU view gets no class filter.
			if (classFilter.isEmpty()) {
				classFilter = null;
			}
		}
		
		getViewContext().getView(CpuView.class).showAnalysisAt(viewTime, timeline.getSourceKind(), timeline.getViewMode(), timeline.getAggregationLevel(), timeline.getThreadStatus(), timeline.getThreadFilter(), timeline.getStateFilter(), classFilter);
	}
	
	@Override
	public void notifyUpdate()
	{
		onNodesHidden();
	}
	
	/**
	 * Final, so subclasses change the shown root through toCallTreeFilter. Requires setProvider to
	 * have stored a result.
	 */
	protected final CallTreeNode getRootFilter()
	{
		return toCallTreeFilter(root);
	}
	
	protected CallTreeNode toCallTreeFilter(R treeResult)
	{
		return treeResult.getRoot();
	}
	
	protected R getResult()
	{
		return root;
	}
	
	@Override
	public AggregationLevel getAggregationLevel()
	{
		// Falls back to METHOD when no provider is set.
		return provider != null ? provider.getAggregationLevel() : AggregationLevel.METHOD;
	}
	
	@Override
	public DetailProvider getDetailProvider(DefaultMutableTreeNode node)
	{
		return getNodeDetails(node);
	}

	@Override
	protected AbstractCallTreeEntry createEntry(CallTreeViewNode node)
	{
		return provider.createPresenter(node);
	}
	
	@Override
	public boolean isEnabledFor(String className)
	{
		// A class is enabled only if both the base view and the provider accept it.
		return super.isEnabledFor(className) && provider.isEnabledFor(className);
	}
	
	@Override
	public void resetCallTreeState() 
	{
		getStackTraceTree().resetState();
	}

	@Override
	public boolean accepts(String description) 
	{
		// Outside payload mode, every description is accepted.
		return isPayloadMode() ? provider.acceptsName(description) : true;
	}	

	@Override
	protected CallTreeNode applyFilters(CallTreeNode root) 
	{
		// Description filtering is used only when the provider supports it and the toolbar is in
		// payload mode. It calls getDisplayStatus, which needs a time-based provider.
		if (provider.supportsPayloadFilter() && isPayloadMode()) {
			return TreeFilters.filterDescriptions(root, this, getDisplayStatus());
		} else {
			return super.applyFilters(root);
		}
	}
	
	private boolean isPayloadMode()
	{
		return toolbar.getSelection().getType() == ViewFilterType.PAYLOAD;
	}
	
	public AbstractAnalysis getProvider()
	{
		return provider;
	}
	
	@Override
	public void onAggregationChanged(AggregationLevel level)
	{
	}
	
	@Override
	protected String getLabelText()
	{
		return provider.getTitle();
	}
	
	@Override
	protected boolean hasSearchControls()
	{
		return false;
	}
	
	@Override
	protected boolean hasAdditionalControls()
	{
		return !skipsMerging();
	}
	
	@Override
	protected ValueKind getDefaultMode()
	{
		return provider.getDefaultValueKind();
	}
	
	@Override
	public CallTreeContext getTreeDataModel()
	{
		return provider.getCallTreeContext();
	}
	
	@Override
	protected ThreadSelection getCallSiteSpec()
	{
		return provider.getMenuModel();
	}

	@Override
	protected String getDataHeader()
	{
		return "Self time";
	}

	@Override
	public String getEventLabel()
	{
		return provider.getEventName();
	}
	
	@Override
	protected CallTreeAnalysis getSelectionSpec()
	{
		return this;
	}
	
	/**
	 * Precondition: the provider must be an AbstractTimeView; any other provider makes this throw
	 * UnsupportedOperationException.
	 */
	@Override
	public ThreadStatusSelection getDisplayStatus()
	{
		if (provider instanceof AbstractTimeView) {
			return ((AbstractTimeView) provider).getThreadStatus();
		} else {
			throw new UnsupportedOperationException();
		}
	}
	
	@Override
	public boolean isSelectionEnabled()
	{
		return true;
	}

	@Override
	public void onNodesHidden()
	{
		refresh(false);
	}
	
	@Override
	protected void initSortActions() 
	{
		super.initSortActions();
		
		// toggleAction is created here. If the menu has no entries, its toolbar button is hidden
		// through the "buttonVisible" property.
		toggleAction = new AnalyzeMenu(this);
		if (toggleAction.isEmpty()) {
			toggleAction.putValue("buttonVisible", false);
		}
	}

	@Override
	public boolean hasExtraColumn()
	{
		return provider instanceof AbstractTimeView;
	}

	@Override
	protected ContextMenu createColumnSorter()
	{
		return new CallTreeMenu(this);
	}

	@Override
	public boolean hasDataColumn()
	{
		return provider.hasDataColumn();
	}

	@Override
	protected void applyTreeOptions(CallTreeModel model, CallTreeBuilder builder)
	{
		provider.configureModel(model);
	}

	@Override
	protected synchronized void refreshTreeWith(StatsAction stats, CallTreeNode root, boolean refreshTreesUI, List<ObjectLocation> expandedPaths)
	{
		// The provider updates the toolbar before the base class redraws the tree.
		provider.updateFilterPanel(getToolbar());
		super.refreshTreeWith(stats, root, refreshTreesUI, expandedPaths);
	}

	@Override
	public boolean canExpandNodes()
	{
		return provider.canExpandCollapse();
	}

	@Override
	public boolean canCollapseNodes()
	{
		return provider.canExpandCollapse();
	}

	@Override
	public boolean showTreeNodeIcons()
	{
		return provider.showIcons();
	}

	/**
	 * Copies another analysis view's state into this one: its provider becomes viewFilter and its
	 * header state is copied. The toolbar is switched to CLASSES, and the other view's selection
	 * is taken only when its filter text is non-empty. Expanded paths are set before refresh(true)
	 * so the refresh can use them. Both views' getDisplayStatus must succeed, so both providers
	 * must be time views.
	 */
	public void mergeFrom(List<ObjectLocation> items, CallTreeAnalysis view)
	{
		this.viewFilter = view.getProvider();
		
		this.tree.copyFrom(view.getTree());
		
		ViewFilterPanel toolbar = getToolbar();
		ViewFilterPanel otherToolbar = view.getToolbar();
		
		String filter = otherToolbar.getFilterText();
		toolbar.setType(ViewFilterType.CLASSES);
		if (filter != null && !filter.isEmpty()) {
			toolbar.setSelection(otherToolbar.getSelection());
		}
		toolbar.setFilterText(filter);
		
		setExpandedPaths(items);		
		refresh(true);
		
		// The statuses are compared by reference.
		if (getDisplayStatus() != view.getDisplayStatus()) {
			
			new SwingWorker<Object, Object>() {
				
				protected Object doInBackground() throws Exception {
					// Waits on a worker thread, so the UI is not blocked; done then runs on the
					// Swing event thread and shows the balloon under the header title.
					Thread.sleep(300);
					return null;
				}
				
				protected void done() {
					
					BalloonTooltip.show(
							"<html>Times are different from the call tree analysis<br>" + 
							"because <b>All thread states</b> are displayed", 
							getTree().getTitleLabel());
				}
			}.execute();
		}
	}

	@Override
	protected ProbeType findProbeType(PayloadTreeNode node)
	{
		return provider.getProbeType(node);
	}

	@Override
	public AbstractAnalysis createFor(DefaultMutableTreeNode node, List<ObjectLocation> items, AnalysisOptions options)
	{
		// With the rebind option, the provider rebinds the node to the selected paths. Otherwise
		// it creates a new analysis with this view as its parent.
		List selection = provider.getSelectedPaths(node);
		
		if (options.isRebind()) {
			return provider.rebind(node, selection);
		}
		
		return provider.createFor(node, selection, this);
	}

	@Override
	public void addAnalysisActions(List<AnalysisAction> children)
	{
		provider.addAnalysisActions(children, this, analysisSource);
	}

	/**
	 * Starts from the source view's request, narrows it to the provider's class name and match
	 * type, and marks it filtered.
	 */
	protected HotspotRequest createHotspotRequest(AllocationsView sourceView)
	{
		HotspotRequest request = sourceView.createRequest();
		request.setClassSelection(createSelection());
		request.setFiltered(true);
		return request;
	}

	protected CallTreeNode resolveAllocations(AllocationsView sourceView, HotspotRequest hotspotRequest)
	{
		// In mode NONE, allocation data is requested from the agent, and null comes back when none
		// arrives. Any other mode reuses the source view's allocation tree.
		if (hotspotRequest.getMode() == HotspotRequestMode.NONE) {

			EntryListData entryListData = ((SessionFrame) getMainFrame()).getConnection().sendCommand(AgentCommand.ALLOCATION_UPDATE, hotspotRequest, EntryListData.class);
			if (entryListData != null) {
				return entryListData.getRootNode();
			} else {
				return null;
			}
			
		} else {
			return sourceView.getAllocationTree();
		}
	}

	private ClassSelection createSelection()
	{
		return new ClassSelection(provider.getClassName(), provider.getClassMatchType());
	}

	@Override
	protected void populateMenuItems(MenuBuilder menu)
	{
		super.populateMenuItems(menu);

		// Priority offsets put the toggle entries relative to other normal-priority menu items and
		// buttons.
		menu.add(toggleAction.createMenuItem(), MenuBuilder.PRIORITY_NORMAL + 70);
		tree.addMenuItems(menu);
	}

	@Override
	protected void populateToolBarButtonsExtra(ToolBarBuilder buttons)
	{
		super.populateToolBarButtonsExtra(buttons);
		
		buttons.add(toggleAction.createButton(true), ToolBarBuilder.PRIORITY_NORMAL + 30);
	}
	
	// Only a non-empty class filter in the toolbar yields a view filter
	private ViewFilter createViewFilter()
	{
		ViewFilterType filterMode = toolbar.getSelection().getType();
		if (filterMode == ViewFilterType.CLASSES) {
			String filterText = toolbar.getFilterText();
			if (filterText != null && !filterText.isEmpty()) {
				// The lambda ignores keepHashes and filterSubtree. Because withClassFilter reads
				// the toolbar again, the filter text in use is the text present when filtering
				// runs.
				return (node, mode, keepHashes, filterSubtree) -> withClassFilter(node, mode);
			}
		}

		return null;
	}
	
	protected ViewBuilder createViewBuilder()
	{
		// The view filter may be null. Stack-trace filters are added only when a stack-trace tree
		// exists.
		ViewBuilder builder = new ViewBuilder(createViewFilter());
		StackTraceTree stackTreeData = getStackTraceTree();
		if (stackTreeData != null) {
			builder.setFilters(stackTreeData.getFilters());
		}
		return builder;
	}
	
	@Override
	public NoticeComponent getNoticeComponent()
	{
		// The settings page also serves as the notice component, so this is null whenever
		// getSettings returns null.
		return getSettings();
	}
}
