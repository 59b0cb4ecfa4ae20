/*
 * Describes one analysis request for a tree node: the node, the action context, the call path
 * frames, aggregation, probe, filters and the parent call tree view they came from. Subclasses
 * supply titles, result node creation and view parts through the abstract methods. This base
 * merges the parent view's frames with the item's own frames, builds the action list for result
 * views and compares items field by field. Subclasses answer withNodes to aim an item at another
 * node and path, and withContext uses it while keeping the current tree.
 */
package com.zendeno.frontend.analysis.views;

import com.welneria.framework.gui.nodes.Node2;
import com.zendeno.agent.probe.config.ProbeConfig;
import com.zendeno.core.base.AgentConnection;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.TrackingRequest;
import com.zendeno.core.calltree.request.TrackingSet;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ViewFilter;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings3.ConfigurableViewPanel;
import com.zendeno.frontend.d.display.DataFilter;
import com.zendeno.frontend.d.display.FilteredTreeView;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.gui.display.nodes.ProbeNode;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.d.b.thread.ThreadSelection;
import com.zendeno.frontend.async.hotspots.AbstractCallTreeView;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.views.calltree.nodes.CallTreeNode;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.HotSpotConfig;
import com.zendeno.frontend.calltree2.HotSpotType;
import com.zendeno.frontend.calltree2.PayloadTreeNode;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.hiddennodes.HiddenNodeFilter;
import com.zendeno.frontend.noderemoval.RemovalPlan;
import com.zendeno.frontend.toolbar.actions.CommonNamedRecordingAction;
import com.zendeno.frontend.ui.stats.AbstractStatsNode;
import com.zendeno.frontend.ui.stats.NodeSource;
import com.zendeno.frontend.ui.stats.PanelContext;
import com.zendeno.settings.Probe2;
import com.zendeno.settings.ViewSettings;
import com.zendeno.view.settings.ScaledViewSettings;
import com.zendeno.display.units.ScaleOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

/**
 * Holds the references needed to build the data requests for a tree node.
 */
public abstract class TreeNodeItem {
	
	private final DefaultMutableTreeNode node;

	/**
	 * Its appendNode flag decides whether getFramesFor adds this item's own frame.
	 */
	private final ActionContext context;
	
	/**
	 * Frames
	 */
	private final List<ObjectLocation> frames;

	/**
	 * frames of the parent model followed by the own frames
	 */
	private final List<ObjectLocation> allFrames;

	/**
	 * configuration that defined which items are hidden by the user
	 */
	private final RemovalPlan settings;

	/**
	 * Item label
	 */
	private final String label;

	private final DataFilter viewState;

	/**
	 * aggregation level
	 */
	private final AggregationLevel aggregation;

	private final Node2 tree;
	
	private HotSpotConfig filter;

	private final TrackingSet state = new TrackingSet();

	private final CallTreeView parentModel;

	/**
	 * the data probe
	 */
	private final ProbeConfig probe;

	private CommonNamedRecordingAction source;
	
	private final List<HiddenNodeFilter> extraFilters;
	
	private final long duration;	

	public TreeNodeItem(
			DefaultMutableTreeNode node,
			ActionContext ctx,
			List<ObjectLocation> frames,
			AggregationLevel aggregation,
			Node2 tree,
			TrackingSet state_,
			CallTreeView model,
			ProbeConfig probe,
			String label_,
			DataFilter viewState_,
			HotSpotConfig filter,
			List<HiddenNodeFilter> extraFilters,
			long duration,
			CommonNamedRecordingAction source) {
		
		this.node = node;
		this.context = ctx;
		this.frames = frames;
		this.aggregation = aggregation;
		this.tree = tree;
		this.filter = filter;
		this.extraFilters = extraFilters;
		this.duration = duration;
		this.source = source;
		// Entries of state_ are added to this item's own TrackingSet rather than the passed set
		// being kept.
		state.addAllFrom(state_);
		this.parentModel = model;
		this.probe = probe;

		// The model is dereferenced here, so it must not be null; both the hidden node settings
		// and the model's own frames come from it.
		this.settings = model.getRemovedNodes();
		this.label = label_;
		this.viewState = viewState_;
		// Model frames come first, then this item's frames.
		this.allFrames = mergeLists(model.getNodes(), frames);
	}
	
	/**
	 * Null lists are skipped, and an empty merge returns null rather than an empty list; for
	 * example ([a], [b, c]) gives [a, b, c] while (null, []) gives null.
	 */
	protected static List<ObjectLocation> mergeLists(List<ObjectLocation> aggrFrames, List<ObjectLocation> frames){
		List<ObjectLocation> arr = new ArrayList<>();
		if(aggrFrames != null){
			arr.addAll(aggrFrames);
		}
		if(frames != null){
			arr.addAll(frames);
		}
		if(arr.isEmpty()){
			arr = null;
		}
		return arr;
	}

	public abstract String getTitle();
	
	public abstract String getDescription();

	public abstract boolean isExpandable();

	public abstract boolean hasChildren();
	
	public abstract CallTreeNode2 createNode(AgentConnection adapter, Consumer<TrackingRequest<?>> addMonitor);

	public abstract CallTreeNode createTreeNode(CallTreeNode2 mnode, ThreadTreeModel model, boolean nodeRoot);

	public abstract ScaledViewSettings buildView(ViewSettings set, boolean adapter);

	public abstract ConfigurableViewPanel createDetailPanel(FrontendContext frontend, boolean manual);
	
	/*
	 * returns the cell renderer that should be used to display this node
	 */
	public abstract TreeCellRenderer createCellRenderer(CallTreeContext ctx);
	
	public abstract String getAlertMessage();
	
	public abstract String getSubtitle();
		
	public abstract boolean isGroupable();	
	
	public abstract StatisticsUnit createFilter();
	
	public abstract HotSpotType createSummary();

	public abstract AbstractStatsNode createSubItem(NodeSource parent,
			ScaleOption unit, PanelContext context);
	
	public abstract ThreadSelection createActionTarget();
		
	public abstract TreeNodeItem withNodes(DefaultMutableTreeNode treeNode, List<ObjectLocation> frames, Node2 tree, ActionContext context);

	public DefaultMutableTreeNode getTreeNode() {
		return node;
	}

	public ActionContext getContext() {
		return context;
	}

	public AggregationLevel getAggregation() {
		return aggregation;
	}

	public ProbeConfig getProbe() {
		return probe;
	}

	public String getLabel() {
		return label;
	}

	public DataFilter getViewState() {
		return viewState;
	}

	public HotSpotConfig getFilter() {
		return filter;
	}

	public List<HiddenNodeFilter> getExtraFilters() {
		return extraFilters;
	}

	public long getDuration() {
		return duration;
	}


	public List<ObjectLocation> getAllFrames() {
		return allFrames;
	}

	public Node2 getTree() {
		return tree;
	}
	
	public void addParameters(List<ItemDescriptor> params){
		// aggregation must be non-null here.
		params.add(new ItemDescriptor(FrontendMessages.getMessage("aggregation.level.parameter.label"), "aggregationLevel", aggregation.getDisplayName()));
	}

	public void decorate(ViewFilterPanel decoration) {

	}

	public void prepare(ThreadTreeModel model) {
	}

	public boolean isVisibleInTree() {
		return true;
	}

	public CallTreeView getParentModel() {
		return parentModel;
	}

	public void removeFromTree(FrontendContext listener) {
		listener.getDesktop().getWindowManager().activate(getTree());
	}

	public RemovalPlan getSettings() {
		return settings;
	}

	public TrackingSet getStateHolder() {
		return state;
	}

	public String formatName(String name) {
		return name;
	}

	public Icon getIcon(String s) {
		return null;
	}

	public ViewFilterPanel createStyle(AbstractCallTreeView<?, ?> panel) {
		return new FilteredTreeView(panel.getContext());
	}

	public boolean acceptsName(String name) {
		return true;
	}

	public boolean isCollapsible() {
		return false;
	}

	public String getIdentifier() {
		return CallTreeNode.filteredCallStacksNodeLabel;
	}

	public Probe2 findModelFor(PayloadTreeNode node) {
		// Only a payload node directly under a ProbeNode yields a probe, parsed from that parent's
		// node index; a null node or any other parent gives null.
		return (node == null) || !(node.getParent() 
				instanceof ProbeNode) ? null : Probe2
				.parseProbe(((ProbeNode) node.getParent()).getNodeIndex());
	}

	public CommonNamedRecordingAction getSession() {
		return source;
	}

	public String getSecondaryText() {
		return null;
	}

	public boolean checkProbe(String name) {
		// A probe that is not a ViewFilter, null included, accepts every name.
		return (!(probe instanceof ViewFilter)) || ((ViewFilter) probe)
				.isProfiled(name);
	}

	public boolean allowsDrill() {
		return true;
	}

	public void addActions(List<NodeAction> actions, AbstractCallTreeView<?, ?> view, NodeAction ownerAction, boolean includeSelf) {
		// Actions are added in a fixed order (view node, tree analysis, backtrace), each only if
		// the view offers it; the view node action skips the parent check.
		if (view.hasViewNodeAction()) {
			actions.add(new ViewNodeAction(view.getContext()));
		}
		if (view.hasTreeAnalysisAction()) {
			addAction(actions, new TreeAnalysisAction(includeSelf), ownerAction);
		}
		if (view.hasBacktraceAction()) {
			addAction(actions, new BacktracesToMethodAction(includeSelf), ownerAction);
		}
	}

	/**
	 * actions that use a parent action are only added if the menu already holds an action of the same class
	 */
	protected void addAction(List<NodeAction> actions, TreeAction action, NodeAction ownerAction) {
		if (action.usesParentAction()) {
			// false asks for the exact class, so a subclass already in the menu does not count as
			// the parent; ownerAction must be non-null on this path.
			NodeAction parentAction = ownerAction.getFrontend().getActionMenu().findAction(action.getClass(), false);
			// Without a matching parent the action is dropped without notice.
			if (parentAction != null) {
				action.setParentAction(parentAction);
				actions.add(action);
			}
		} else {
			actions.add(action);
		}
	}

	public CallTreeNode2 getFrame() {
		// Valid only when the item's node is a CallTreeNode; other nodes fail the cast.
		return ((CallTreeNode)node).getTree();
	}

	public void onOpen(FrontendContext listener) {
	}

	/**
	 * the own frames, extended by the frame of this item's node if the given node is another call tree node
	 */
	public List<ObjectLocation> getFramesFor(DefaultMutableTreeNode treeNode) {
		if (context.isAppendNode() && node instanceof CallTreeNode && !isSameNode((CallTreeNode) node, treeNode)) {
			// A new list leaves the stored frames unchanged; the path without appending returns
			// the stored list itself.
			List<ObjectLocation> result = new ArrayList<>(frames);
			CallTreeNode2 callTreeNode = ((CallTreeNode) node).getTree();
			result.add(new ObjectLocation(callTreeNode.getMethod(), callTreeNode.getLineNumber()));
			return result;
		}
		return frames;
	}

	public boolean supportsMultiSelect() {
		return false;
	}

	public boolean isRefreshable() {
		return true;
	}

	public boolean isFilterEnabled() {
		ViewPanel vp = getCurrentFilter();
		// Any view that is not an AbstractCallTreeView counts as enabled; for that type the header
		// check box decides.
		return !(vp instanceof AbstractCallTreeView) || ((AbstractCallTreeView)vp).isHeaderChecked();
	}

	private boolean isSameNode(CallTreeNode itemNode, DefaultMutableTreeNode treeNode) {
		if (treeNode instanceof CallTreeNode) {
			// Nodes match by node key, not by identity.
			return itemNode.getNodeKey().equals(((CallTreeNode) treeNode).getNodeKey());
		}
		return false;
	}

	public String getTooltip() {
		return null;
	}

	public boolean isFilterable() {
		return true;
	}

	protected ViewPanel getCurrentFilter() {
		// Assumes the tree's content is an UndockHolder.
		return ((ViewPanel.UndockHolder)getTree().getContent()).getView();
	}
	
	public TreeNodeItem withContext(DefaultMutableTreeNode node, List<ObjectLocation> frames, ActionContext ctx) {
		// Keeps this item's tree; only the node, frames and context change.
		return withNodes(node, frames, getTree(), ctx);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if(!(obj instanceof TreeNodeItem)){
			return false;
		}
		TreeNodeItem other = (TreeNodeItem) obj;
		
		// Own frames are compared only through allFrames, and duration, extraFilters and source
		// take no part in equality.
		if (!Objects.equals(node, other.node)) {
			return false;
		}
		if (!Objects.equals(context, other.context)) {
			return false;
		}
		if (!Objects.equals(allFrames, other.allFrames)) {
			return false;
		}
		if (!Objects.equals(settings, other.settings)) {
			return false;
		}
		if (!Objects.equals(label, other.label)) {
			return false;
		}
		if (!Objects.equals(viewState, other.viewState)) {
			return false;
		}
		// Aggregation is compared by reference.
		if (aggregation != other.aggregation) {
			return false;
		}
		if (!Objects.equals(tree, other.tree)) {
			return false;
		}
		// state is never null, so equals is called on it directly.
		if (!state.equals(other.state)) {
			return false;
		}
		if (!Objects.equals(parentModel, other.parentModel)) {
			return false;
		}
		if (!Objects.equals(probe, other.probe)) {
			return false;
		}
		if (!Objects.equals(filter, other.filter)) {
			return false;
		}
		return true;
	}
	
}
