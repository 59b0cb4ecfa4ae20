/*
 * Abstract base for call tree analyses, keeping the scope an analysis runs in and declaring the
 * factory hooks subclasses supply for nodes, rows, panels, renderers and table models. The
 * constructor fixes the scope: the selection, context, node lists, aggregation level, navigation
 * context and probe config, plus the tree state read from the parent view and a private copy of
 * the tracking state. When no merged node list is given, it is built from the parent view's nodes
 * followed by this analysis's own nodes. Concrete methods supply overridable defaults, build the
 * chain of follow-up analyze actions for a panel, and extend the node path when a chained context
 * meets a different method selection. Equality compares the scope fields rather than identity.
 */
package com.zendeno.frontend.analysis.backtrace.action;

import com.welneria.framework.gui.CellFactory;
import com.welneria.framework.gui.navigation.NavigationContext;
import com.zendeno.agent.probe.config.ProbeConfig;
import com.zendeno.config.Probe;
import com.zendeno.config.Settings;
import com.zendeno.config.table.RowData;
import com.zendeno.views.options.Scale;
import com.zendeno.core.calltree.MethodInfo;
import com.zendeno.core.calltree.TreeSortOrder;
import com.zendeno.core.data.ThreadFilter;
import com.zendeno.core.data.TimedEvent;
import com.zendeno.core.data.tree.AggregationLevel;
import com.zendeno.core.data.tree.NodeUpdate;
import com.zendeno.core.data.tree.TrackingState;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.export.ColumnSpec;
import com.zendeno.frontend.export.view.DefaultTableModelSource;
import com.zendeno.frontend.export.TableModelSource;
import com.zendeno.frontend.export.ViewComponent;
import com.zendeno.frontend.export.view.ViewMode;
import com.zendeno.frontend.export.view.filter.DataType;
import com.zendeno.frontend.export.view.group.PayloadGroupNode;
import com.zendeno.frontend.export.view.table.AnalysisTableModel;
import com.zendeno.frontend.heapwalker.panels.ResultPanel;
import com.zendeno.frontend.views.analysis.calltree.AnalysisOptions;
import com.zendeno.frontend.views.analysis.calltree.CallTreeNode;
import com.zendeno.frontend.calltree.CallTreeView;
import com.zendeno.frontend.calltree.MethodTreeModel;
import com.zendeno.frontend.calltree.NodeValue;
import com.zendeno.frontend.views.analysis.calltree.PayloadNode;
import com.zendeno.frontend.views.analysis.calltree.TreeSettings;
import com.zendeno.frontend.views.analysis.calltree.scope.ScopeOption;
import com.zendeno.frontend.views.analysis.calltree.state.TreeState;
import com.zendeno.frontend.views.analysis.execution.AnalysisState;
import com.zendeno.frontend.analysis.options.AnalysisPanel;
import com.zendeno.frontend.view.profiling.nodevalues.AbstractCallNodeValue;
import com.zendeno.frontend.view.profiling.nodevalues.NodeSource;
import com.zendeno.frontend.views.analysis.page.PageFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.tree.TreeCellRenderer;

/**
 * Base class for the different analyses that can be applied to the call tree.
 */
public abstract class CallTreeAnalysis
{
	private final McpLog selection;
	private final AnalysisContext context;
	private final List<MethodInfo> nodes;
	private final List<MethodInfo> mergedNodes;
	private final TreeState config;
	private final String label;
	private final ViewMode mode;
	private final AggregationLevel aggregationLevel;
	private final NavigationContext menuContext;
	private AnalysisOptions analysisOptions;
	private final List<ScopeOption> options;
	private final long limit;
	private AnalysisState analysis;

	/**
	 * Owned by this analysis: the constructor copies the caller's tracking state into it, so later
	 * changes to the passed object do not reach it.
	 */
	private final TrackingState tracker = new TrackingState();

	private final NodeValue parentView;
	private final ProbeConfig probeConfig;

	public CallTreeAnalysis(McpLog selection, AnalysisContext context,
							List<MethodInfo> nodes,
							List<MethodInfo> mergedNodes,
							AggregationLevel aggregationLevel,
							NavigationContext menuContext,
							TrackingState tracker,
							NodeValue parentView,
							ProbeConfig probeConfig,
							String label,
							ViewMode mode,
							AnalysisOptions analysisOptions,
							List<ScopeOption> options,
							long limit,
							AnalysisState analysis)
	{
		this.selection = selection;
		this.context = context;
		this.nodes = nodes;
		this.aggregationLevel = aggregationLevel;
		this.menuContext = menuContext;
		this.analysisOptions = analysisOptions;
		this.options = options;
		this.limit = limit;
		this.analysis = analysis;

		// The parameter shadows the field, so the explicit this refers to the owned copy made at
		// declaration.
		this.tracker.copyFrom(tracker);
		this.parentView = parentView;
		this.probeConfig = probeConfig;
		// parentView is dereferenced here and below, so it must not be null.
		this.config = parentView.getTreeState();
		this.label = label;
		this.mode = mode;
		// Without a given list, parent nodes come first and own nodes after; for example, parent
		// [P] and nodes [A, B] give [P, A, B].
		this.mergedNodes = mergedNodes != null ? mergedNodes : mergeNodes(parentView.getParentNodes(), nodes);
	}

	/**
	 * Concatenates the two lists, skipping a null one, and returns null rather than an empty list
	 * when both are null or empty; for example, (null, []) gives null and ([A], null) gives [A].
	 */
	protected static List<MethodInfo> mergeNodes(List<MethodInfo> nodes1, List<MethodInfo> nodes2)
	{
		List<MethodInfo> mergedNodes = new ArrayList<>();
		if(nodes1 != null)
		{
			mergedNodes.addAll(nodes1);
		}
		if(nodes2 != null)
		{
			mergedNodes.addAll(nodes2);
		}

		if(mergedNodes.isEmpty())
		{
			mergedNodes = null;
		}

		return mergedNodes;
	}

	/**
	 * Return the title of the analysis.
	 */
	public abstract String getTitle();

	/**
	 * Return a subtitle for the analysis.
	 */
	public abstract String getSubtitle();

	public abstract boolean isEnabledByDefault();

	public abstract boolean isExpandable();

	/**
	 * Creates a core call tree node based on a {@link TimedEvent}.
	 */
	public abstract com.zendeno.core.calltree.CallTreeNode createNode(TimedEvent timedEvent,
																		Consumer<NodeUpdate<?>> callback);

	/**
	 * Creates a corresponding {@link CallTreeNode} based on a core call tree node
	 */
	public abstract CallTreeNode createTreeNode(com.zendeno.core.calltree.CallTreeNode treeNode,
												MethodTreeModel source,
												boolean async);

	/**
	 * Creates a row data object for table columns
	 */
	public abstract RowData createRowData(Settings payload, boolean grouping);

	/**
	 * Creates the panel that displays the analysis
	 */
	public abstract ResultPanel createPanel(FrontendSession session, boolean grouping);

	/**
	 * Creates a renderer for tree nodes
	 */
	public abstract TreeCellRenderer createRenderer(CallTreeView treeView);

	/**
	 * Return a description of the analysis.
	 */
	public abstract String getDescription();

	/**
	 * Return a key for this analysis type.
	 */
	public abstract String getKey();

	public abstract boolean isTracked();

	public abstract DataType getDataModel();

	public abstract TreeSettings getTreeSettings();

	/**
	 * Create an analysis instance for the analysis page.
	 */
	public abstract AbstractCallNodeValue createAnalysis(NodeSource source,
														 Scale scale,
														 PageFilter filter);

	public abstract AnalysisTableModel getTableModel();

	/**
	 * Creates a copy of this analysis with the given selection, nodes, navigation context and context.
	 */
	public abstract CallTreeAnalysis copyWith(McpLog backtrace, List<MethodInfo> nodes,
											  NavigationContext menuContext,
											  AnalysisContext context);

	public McpLog getSelection()
	{
		return selection;
	}

	public AnalysisContext getContext()
	{
		return context;
	}

	public AggregationLevel getAggregation()
	{
		return aggregationLevel;
	}

	public ProbeConfig getProbe()
	{
		return probeConfig;
	}

	public String getLabel()
	{
		return label;
	}

	public ViewMode getMode()
	{
		return mode;
	}

	public AnalysisOptions getAnalysisOptions()
	{
		return analysisOptions;
	}

	public List<ScopeOption> getScopes()
	{
		return options;
	}

	public long getLimit()
	{
		return limit;
	}

	public List<MethodInfo> getNodes()
	{
		return nodes;
	}

	public List<MethodInfo> getMergedNodes()
	{
		return mergedNodes;
	}

	public NavigationContext getMenuContext()
	{
		return menuContext;
	}

	/**
	 * Override to add parameter values for an analysis to the header columns
	 */
	public void addParameters(List<ColumnSpec> headerColumns, ThreadFilter filter)
	{
		// The base implementation adds only the aggregation level column; the thread filter is not
		// used here.
		headerColumns.add(new ColumnSpec(FrontendMessages.getMessage("aggregation.level.parameter.label"),
									 	 "aggregationLevel",
									 	 aggregationLevel.getDisplayName()));
	}

	public void onFilterChanged(TableModelSource source)
	{
	}

	public void onNodeChanged(MethodTreeModel model)
	{
	}

	public boolean supportsSearch()
	{
		return true;
	}

	public NodeValue getParentView()
	{
		return parentView;
	}

	public void attachTo(FrontendSession session)
	{
		session.getMainWindow().getNavigationBar().setContext(getMenuContext());
	}

	public TrackingState getTrackingState()
	{
		return tracker;
	}

	public TreeState getSpecs()
	{
		return config;
	}

	public String translate(String name)
	{
		return name;
	}

	/**
	 * Return a {@link CellFactory} for the provided column name, if any
	 */
	public CellFactory getCellFactory(String columnName)
	{
		return null;
	}

	/**
	 * Create a default filter for the provided panel
	 */
	public TableModelSource createDefaultFilter(AnalysisPanel<?,?> panel)
	{
		return new DefaultTableModelSource(panel.getTable());
	}

	public boolean acceptsName(String name)
	{
		return true;
	}

	public boolean isTrackable()
	{
		return false;
	}

	public String getIconName()
	{
		return CallTreeNode.DEFAULT_ICON_NAME;
	}

	/**
	 * Returns the probe of the payload group node that contains the given node, if any.
	 */
	public Probe findIcon(PayloadNode node)
	{
		// Returns null when the node is null or its parent is not a payload group; otherwise the
		// probe is looked up from the group's probe id.
		Probe probe = null;

		if(node != null)
		{
			Object parent = node.getParent();
			if(parent instanceof PayloadGroupNode)
			{
				probe = Probe.fromId(((PayloadGroupNode)parent).getProbeId());
			}
		}

		return probe;
	}

	public AnalysisState getAnalysisState()
	{
		return analysis;
	}

	public String getTooltip()
	{
		return null;
	}

	/**
	 * Whether this analysis type is applicable for the given telemetry type.
	 */
	public boolean isEnabledFor(String telemetryType)
	{
		boolean enabled = true;

		// Only a probe config that is also a TreeSortOrder can restrict telemetry types; any other
		// config, including null, leaves the analysis enabled.
		if(probeConfig instanceof TreeSortOrder)
		{
			enabled = ((TreeSortOrder)probeConfig).supports(telemetryType);
		}

		return enabled;
	}

	public boolean isEditable()
	{
		return true;
	}

	public void populateActions(List<AnalyzeAction> chain, AnalysisPanel<?, ?> panel, AnalyzeAction owner, boolean grouping)
	{
		// The panel's own actions come first, then the built-in ones in a fixed order, each added
		// only if the panel supports it.
		panel.addCustomActions(chain);

		if(panel.supportsHotSpots())
		{
			chain.add(new HotSpotsAction());
		}

		if(panel.supportsOutliers())
		{
			chain.add(new OutliersAction());
		}

		if(panel.supportsBacktraces())
		{
			addAction(chain, new BacktracesAction(grouping), owner);
		}

		if(panel.supportsCumulatedCalls())
		{
			addAction(chain, new CumulatedCallsAction(grouping), owner);
		}

		if(panel.supportsMergedCallees())
		{
			// A single toggle is added, chosen from the panel's current merged state.
			chain.add(panel.isMerged() ? new UnmergeCalleesAction() : new MergeCalleesAction());
		}
	}

	protected void addAction(List<AnalyzeAction> chain, AnalysisAction action, AnalyzeAction owner)
	{
		// An action that needs a call tree counterpart is added only if the owner's analyze menu
		// holds an action of exactly the same class; otherwise it is silently left out of the
		// chain.
		if(action.needsCallTreeAction())
		{
			AnalyzeAction callTreeAction = owner.getAnalysisPanel().getAnalyzeMenu().findAction(action.getClass(), false);
			if(callTreeAction != null)
			{
				action.setCallTreeAction(callTreeAction);
				chain.add(action);
			}
		}
		else
		{
			chain.add(action);
		}
	}

	/**
	 * This method throws an exception if the selection path node is not of type Method
	 */
	public MethodInfo getSelectedMethod()
	{
		if(selection instanceof McpLog.MethodSelection)
		{
			return ((McpLog.MethodSelection)selection).getMethod();
		}
		else
		{
			throw new IllegalStateException("Selection path is not of type Method");
		}
	}

	public void onInstalled(FrontendSession session)
	{
	}

	/**
	 * Returns the nodes, extended by the currently selected method if the context is chained
	 * and the given selection does not match the current one.
	 */
	public List<MethodInfo> getNodesFor(McpLog selection)
	{
		// The stored list is returned unchanged unless it must be extended, and extending works on
		// a copy so the field is never modified.
		List<MethodInfo> nodes = this.nodes;

		if(context.isChained() && this.selection instanceof McpLog.MethodSelection && selection instanceof McpLog.MethodSelection)
		{
			McpLog.MethodSelection currentSelection = (McpLog.MethodSelection)this.selection;
			McpLog.MethodSelection newSelection = (McpLog.MethodSelection)selection;

			// For example, with nodes [A], a chained context, a current selection on method M and
			// a new selection that does not match, the result is [A, M]; a matching selection
			// returns [A].
			if(!currentSelection.matches(newSelection))
			{
				nodes = new ArrayList<>(nodes);
				nodes.add(currentSelection.getMethod());
			}
		}

		return nodes;
	}

	public boolean isGrouped()
	{
		return false;
	}

	public boolean isSearchable()
	{
		return true;
	}

	public boolean isCollapsible()
	{
		// The panel of the current history entry decides; any other component, including null,
		// counts as collapsible.
		ViewComponent component = getCurrentAction();
		if(component instanceof AnalysisPanel)
		{
			return ((AnalysisPanel<?, ?>)component).isCollapsible();
		}

		return true;
	}

	public String getFooter()
	{
		return null;
	}

	public boolean isVisibleInMenu()
	{
		return true;
	}

	/**
	 * Return the view component that is associated with the current navigation history entry.
	 */
	protected ViewComponent getCurrentAction()
	{
		// Assumes the current navigation entry is a ViewComponent.HistoryEntry; any other entry
		// type throws ClassCastException.
		return ((ViewComponent.HistoryEntry)getMenuContext().getCurrentEntry()).getComponent();
	}

	public CallTreeAnalysis copyWithScope(McpLog backtrace, List<MethodInfo> nodes, AnalysisContext context)
	{
		// Keeps this analysis's navigation context and replaces only the selection, nodes and
		// context.
		return copyWith(backtrace, nodes, getMenuContext(), context);
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj == this)
		{
			return true;
		}

		boolean equal = obj instanceof CallTreeAnalysis;
		if(equal)
		{
			CallTreeAnalysis other = (CallTreeAnalysis)obj;

			// The merged node list is compared rather than the raw nodes, and nodes, scope
			// options, limit and analysis state are not compared; the aggregation level is
			// compared by identity.
			equal = Objects.equals(selection, other.selection) &&
					Objects.equals(context, other.context) &&
					Objects.equals(mergedNodes, other.mergedNodes) &&
					Objects.equals(config, other.config) &&
					Objects.equals(label, other.label) &&
					Objects.equals(mode, other.mode) &&
					aggregationLevel == other.aggregationLevel &&
					Objects.equals(menuContext, other.menuContext) &&
					tracker.equals(other.tracker) &&
					Objects.equals(parentView, other.parentView) &&
					Objects.equals(probeConfig, other.probeConfig) &&
					Objects.equals(analysisOptions, other.analysisOptions);
		}

		return equal;
	}
}
