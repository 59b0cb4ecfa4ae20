package app.layout2;

import app.algo.TreeOrientation;
import app.layout.BaseLayouter;
import app.layout.EdgeLabelLayout;
import app.layout.LabelLayoutKeys;
import app.layout.LabelLayoutTranslator;
import app.layout.OrthogonalPortLayouter;
import app.layout.align.FixedNodesStage;
import app.layout.align.GroupHelper;
import app.linked.TypedStore;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Tree layouter with configurable policies for placing edges at nodes.
 */
public class TreeLayouter extends BaseLayouter {

	public static final int ROOT_STYLE_LEFT = 0;

	public static final int ROOT_STYLE_CENTER = 1;

	public static final int ROOT_STYLE_RIGHT = 2;

	public static final int ROOT_ALIGN_TOP = 0;

	public static final int ROOT_ALIGN_BOTTOM = 1;

	static final double MIN_RATIO = 0.3;
	static final double MAX_RATIO = 0.5;

	public static final byte POLICY_NONE = 0;

	public static final byte POLICY_LEFT = 1;

	public static final byte POLICY_RIGHT = 2;

	public static final byte POLICY_CENTER = 3;

	public static final byte POLICY_UNIFORM = 4;

	public static final byte POLICY_AUTO = 5;
	
	private byte layoutPolicy = POLICY_AUTO;
	private Comparator childComparator;
	private int rootIndex;
	private int rootSelection;
	private boolean layoutEnabled;
	private boolean compactMode;
	private double minLevelDistance;
	private double maxLevelDistance;
	private boolean labelsEnabled;
	private boolean labelSupport;
	private double minRatio;
	private double maxRatio;
	private NodeOrder nodeOrder;
	
	/**
	 * Creates a new layouter instance with default settings.
	 */
	public TreeLayouter() {
		childComparator = new EdgeLengthComparator();
		minLevelDistance = 20;
		maxLevelDistance = 40;
		layoutEnabled = true;
		compactMode = true;
		minRatio = MIN_RATIO;
		maxRatio = MAX_RATIO;
		nodeOrder = NodeOrder.DEFAULT;
		setCoreEnabled(!layoutEnabled);
		
		/* The fixed-nodes core stage is disabled by default. */
		app.layout.LayouterStage core = getCoreStage();
		
		if (core instanceof FixedNodesStage)
			((FixedNodesStage) core).setEnabled(false);
	}
	
	/**
	 * Returns whether the given graph is accepted as a tree by this layouter.
	 */
	public boolean isTree(app.layout.LayoutGraph graph) {
		return GroupingFeature.acceptsGraph(graph, isLayoutEnabled());
	}
	
	/**
	 * Returns whether compact mode is enabled. <p>
	 * 
	 * Default is true.
	 */
	public boolean isCompactMode() {
		return compactMode;
	}
	
	/**
	 * Specifies whether compact mode should be used. Default is true.
	 */
	public void setCompactMode(boolean enable) {
		this.compactMode = enable;
	}
	
	/**
	 * Returns the layout policy that controls how edges are placed
	 * at nodes. Default is POLICY_AUTO.
	 */
	public byte getLayoutPolicy() {
        return layoutPolicy;
    }

	/**
	 * Sets the layout policy for this instance. The <code>policy</code>
	 * parameter must be one of the following values: <br>
	 * 
	 * <ol>
	 *   <li> POLICY_NONE
	 *   <li> POLICY_LEFT
	 *   <li> POLICY_RIGHT
	 *   <li> POLICY_CENTER
	 *   <li> POLICY_UNIFORM
	 *   <li> POLICY_AUTO 
	 * </ol>
	 */
	public void setLayoutPolicy(byte policy) {
		switch (policy) {
		case POLICY_NONE:
		case POLICY_LEFT:
		case POLICY_RIGHT:
		case POLICY_CENTER:
		case POLICY_UNIFORM:
		case POLICY_AUTO:
            this.layoutPolicy = policy;
            return;
		default:
			throw new IllegalArgumentException("Invalid policy: " + policy);
		}
    }

	// Placement mode for the default style, derived from the root selection.
	private byte computeRootSelection() {
		// A selection of 0 yields placement 3, any other value yields 1.
		if (getRootSelection() == 0)
			return 3;
		return 1;
	}
	
	/**
	 * Default is true.
	 */
	public boolean isLayoutEnabled() {
		return layoutEnabled;
	}

	/**
	 * Enabling this option disables the core layouter.
	 */
	public void setLayoutEnabled(boolean enable) {
		this.layoutEnabled = enable;
		setCoreEnabled(!enable);
	}
	
	public void doLayoutCore(app.layout.LayoutGraph graph) {
		if (!isTree(graph))
			throw new app.linked.InvalidElementException("Graph is not a tree");
		
		if (needsStaging(graph)) {
			applyEdgeStyles(graph);
			return;
		}
		
		applyNodeStyles(graph);
		
		new OrthogonalPortLayouter().applyLayout(graph);
	}
	
	// Whether the staged layout with per-node styles is required.
	private boolean needsStaging(app.layout.LayoutGraph graph) {
		// The staged path runs whenever any setting departs from its default; only POLICY_AUTO
		// with compact mode and default ratios, order and label options reaches the plain core.
		// minRatio only counts when rootSelection is 1.
		return nodeOrder != NodeOrder.DEFAULT ||
				labelsEnabled ||
				labelSupport ||
				hasLabelOnlyTree(graph) ||
				maxRatio != MAX_RATIO ||
				(rootSelection == 1 && minRatio != MIN_RATIO) ||
				layoutPolicy == POLICY_CENTER ||
				layoutPolicy == POLICY_LEFT ||
				layoutPolicy == POLICY_RIGHT ||
				layoutPolicy == POLICY_NONE ||
				(layoutPolicy == POLICY_AUTO && !compactMode) ||
				layoutPolicy == POLICY_UNIFORM;
	}

	private boolean hasLabelOnlyTree(app.layout.LayoutGraph graph) {
		return isLayoutEnabled() && 
				GroupHelper.hasGroups(graph) &&
				!GroupHelper.hasNestedGroups(graph);
	}

	// Applies the underlying placement algorithm for 
	// trees without any node styles or specific settings
	// that would require a more specific staging.
	private void applyNodeStyles(app.layout.LayoutGraph graph) {
		TreeLayoutCore core = new TreeLayoutCore();
		core.setChildComparator(getChildComparator());
		core.setRootSelection(getRootSelection());
		core.setMaxLevelDistance(getMaxLevelDistance());
		core.setMinLevelDistance(getMinLevelDistance());
		core.setRootIndex(getRootIndex());
		core.doLayoutCore(graph);
	}

	// Assigns placement styles, comparators and child positioners
	// to the nodes and runs the grouping stage with them.
	private void applyEdgeStyles(app.layout.LayoutGraph graph) {
		/* Stage-specific edge styles and node hints */
		TypedStore nodePlacementDP = graph.createNodeStore();
		graph.setDataProvider(GroupingFeature.PLACEMENT_DPKEY, nodePlacementDP);
		
		TypedStore nodeComparatorDP = graph.createNodeStore();
		graph.setDataProvider(GroupingFeature.COMPARATOR_DPKEY, nodeComparatorDP);
			
		TypedStore nodePositionerDP = graph.createNodeStore();
		graph.setDataProvider(GroupingFeature.POSITIONER_DPKEY, nodePositionerDP);
		
		EdgeForceModel edgeForceModel = new EdgeForceModel(nodeOrder, nodeOrder);
		edgeForceModel.setMaxDistance(maxLevelDistance); 
		edgeForceModel.setMinDistance(minLevelDistance);
		edgeForceModel.setSelection(rootSelection);
		edgeForceModel.setMinRatio(minRatio);
		edgeForceModel.setMaxRatio(maxRatio);
		edgeForceModel.setBalanced(labelSupport || labelsEnabled);
		
		ChangeListener2 defaultStyle = new ChangeListener2();
		defaultStyle.setStartMode((byte) 0); 
		defaultStyle.setEndMode((byte) 3); 
		defaultStyle.setMinOffset(maxLevelDistance);
		defaultStyle.setMaxOffset(minLevelDistance);
		defaultStyle.setPlacement(computeRootSelection());
		
		ChangeListener2 leftStyle = new ChangeListener2((byte) 0, 
								(byte) 2,
								(byte) 1, 
								20.0, 80.0);  
		leftStyle.setStartMode((byte) 1); 
		leftStyle.setEndMode((byte) 7); 
		leftStyle.setPlacement((byte) 2); 
		leftStyle.setMinOffset(maxLevelDistance);
		leftStyle.setMaxOffset(maxLevelDistance);

		ChangeListener2 rightStyle = new ChangeListener2((byte) 0, 
								(byte) 2,
								(byte) 1, 
								20.0, 80.0);  
		rightStyle.setStartMode((byte) 3); 
		rightStyle.setEndMode((byte) 7); 
		rightStyle.setPlacement((byte) 2); 
		rightStyle.setMinOffset(maxLevelDistance);
		rightStyle.setMaxOffset(maxLevelDistance);
		
		NodeMap placementStrategies = new NodeMap();
		placementStrategies.setEnabled(false);
		placementStrategies.setOffset(0.5 * maxLevelDistance);
		placementStrategies.setSize(maxLevelDistance);
		
		EdgeForceModel defaultRootStyle = new EdgeForceModel(nodeOrder, nodeOrder);
		defaultRootStyle.setMaxDistance(maxLevelDistance); 
		defaultRootStyle.setMinDistance(minLevelDistance);
		defaultRootStyle.setSelection(rootSelection);
		defaultRootStyle.setMinRatio(minRatio);
		defaultRootStyle.setMaxRatio(maxRatio);
		defaultRootStyle.setBalanced(labelSupport || labelsEnabled);
		defaultRootStyle.setCompact(true);

		ChildPositioner rootNodePositioner = null;
		int rootStyle = getRootIndex();
		
		switch (rootStyle) {
		case ROOT_STYLE_CENTER:
			rootNodePositioner = new ChildPositioner(
					ChildPositioner.MODE_CENTER, ChildPositioner.END_CENTER);
			break;
		case ROOT_STYLE_RIGHT:
			rootNodePositioner = new ChildPositioner(
					ChildPositioner.MODE_CENTER, ChildPositioner.END_RIGHT);
			break;
		default:
			break;
		}
		
		Object defaultPlacement;
		if (!isCompactMode())
			defaultPlacement = defaultStyle;
		else
			defaultPlacement = edgeForceModel;
		
		// Orientation returns the edges it flipped so they can be turned back after the grouping
		// stage; the reversal loop below must stay after the layout call.
		app.linked.EdgeList parentEdges = TreeOrientation.orient(graph);
		
		Map<app.linked.Node3, Integer> widestSubPath = new HashMap<>();
		
		byte policy = getLayoutPolicy();
		
		for (app.linked.NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
			app.linked.Node3 child = nc.current();
			
			if (policy == POLICY_AUTO) {
				nodePlacementDP.setObject(child, defaultPlacement);
				nodeComparatorDP.setObject(child, childComparator);
			}
			else if (policy == POLICY_LEFT ||
				policy == POLICY_RIGHT || 
				policy == POLICY_CENTER ||
				policy == POLICY_NONE) {
				
				// countLeaves returns -1 when any child has children, so only nodes whose children
				// are all leaves, and at least two of them, get the left, right or center styles.
				if (countLeaves(child) > 1) {
					if (policy == POLICY_LEFT) 
						nodePlacementDP.setObject(child, leftStyle);
					else if (policy == POLICY_RIGHT)
						nodePlacementDP.setObject(child, rightStyle);
					else if (policy == POLICY_CENTER) {
						// With exactly two leaf children the center policy falls back to the right
						// style, since alternating sides only pays off from three children on.
						if (countLeaves(child) > 2)
							nodePlacementDP.setObject(child, placementStrategies);
						else
							nodePlacementDP.setObject(child, rightStyle);
					}
					else if (policy == POLICY_NONE) {
						if (countLeaves(child) > 2 && isWideSubtree(child, widestSubPath))
							nodePlacementDP.setObject(child, placementStrategies);
						else 
							nodePlacementDP.setObject(child, rightStyle);
					}
					
					// Styled nodes get no comparator so their children keep the edge order that
					// the child positioners count on.
					nodeComparatorDP.setObject(child, null);
				}
				else {
					/* Default tree placement */
					nodePlacementDP.setObject(child, defaultPlacement);
					nodeComparatorDP.setObject(child, childComparator);
				}
			}
			else if (policy == POLICY_UNIFORM) {
				nodePlacementDP.setObject(child, defaultRootStyle);
				nodeComparatorDP.setObject(child, childComparator);
			}
			else {
				/* Default tree placement */
				nodePlacementDP.setObject(child, defaultPlacement);
				nodeComparatorDP.setObject(child, childComparator);
			}
			
			/* Child placement */
			nodePositionerDP.setObject(child, rootNodePositioner);
		}
		
		// Matches ROOT_STYLE_RIGHT and ROOT_STYLE_CENTER; for ROOT_STYLE_LEFT every node keeps the
		// null positioner set in the first loop.
		if (2 == rootStyle || 1 == rootStyle) {
			
			/* Special placement for children of source node */
			ChildPositioner leftChildPositioner = new ChildPositioner(
					ChildPositioner.MODE_LEFT, ChildPositioner.END_CENTER);
			ChildPositioner rightChildPositioner = new ChildPositioner(
					ChildPositioner.MODE_RIGHT, ChildPositioner.END_CENTER);
			ChildPositioner alternateChildPositioner = new ChildPositioner(
					ChildPositioner.MODE_ALTERNATE, ChildPositioner.END_CENTER);
			ChildPositioner leftParentPositioner = new ChildPositioner(
					ChildPositioner.MODE_CENTER, ChildPositioner.END_LEFT);
			ChildPositioner alternateParentPositioner = new ChildPositioner(
					ChildPositioner.MODE_CENTER, ChildPositioner.END_ALTERNATE);

			// Parent positioners are only replaced under ROOT_STYLE_RIGHT; under ROOT_STYLE_CENTER
			// the parent keeps the positioner from the first loop.
			boolean standard = 2 == rootStyle;
			
			/* Choose child and parent positioners from the placement
			 * style of each node's parent */
			for (app.linked.NodeCursor rcnc = graph.nodes(); rcnc.valid(); rcnc.next()) {
				app.linked.Node3 child = rcnc.current();
				
				if (child.inDegree() > 0) {
					app.linked.Edge edge = child.parentEdge();
					app.linked.Node3 parent = edge.source();
					boolean hasedgelabellayout = hasLabelLayout(edge, graph);
					
					Object parentStyle = nodePlacementDP.getObject(parent);
					
					// Styles are compared by identity, so this works only because each style
					// object is shared by every node that uses it.
					if (parentStyle == rightStyle) {
						// Edges carrying a label keep the positioner from the first loop so label
						// placement is not disturbed.
						if (!hasedgelabellayout)
							nodePositionerDP.setObject(child, leftChildPositioner);
						
						if (standard)
							nodePositionerDP.setObject(parent, leftParentPositioner);
					}
					else if (parentStyle == leftStyle) {
						if (!hasedgelabellayout)
							nodePositionerDP.setObject(child, rightChildPositioner);
					}
					else if (parentStyle == placementStrategies) {
						if (!hasedgelabellayout)
							nodePositionerDP.setObject(child, alternateChildPositioner);
						
						if (standard)
							nodePositionerDP.setObject(parent, alternateParentPositioner);
					}
				}
			}
		}
		
		for (app.linked.EdgeCursor lec = parentEdges.cursor(); lec.valid(); lec.next())
			graph.reverseEdge(lec.current());
		
		TreeLayerStage layer = new TreeLayerStage(this);
		layer.setGroupLabelsEnabled(labelSupport);
		layer.setGroupNodesEnabled(labelsEnabled);
		layer.setGroupFixed(isLayoutEnabled());
		layer.setInnerLayouter(getCoreStage());
		layer.doLayoutCore(graph);
		
		/* Disposes all temporary data providers */
		graph.dispose(nodePlacementDP);
		graph.dispose(nodeComparatorDP);
		graph.dispose(nodePositionerDP);
		
		graph.removeDataProvider(GroupingFeature.PLACEMENT_DPKEY);
		graph.removeDataProvider(GroupingFeature.COMPARATOR_DPKEY);
		graph.removeDataProvider(GroupingFeature.POSITIONER_DPKEY);
	}

	// Checks whether an edge label is positioned on this edge.
	private boolean 
	hasLabelLayout(app.linked.Edge e, app.linked.Graph graph) {
		app.linked.DataProvider edgeLabelLayoutDp =
			graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_DPKEY);
							
		if (isLabelSupport() && edgeLabelLayoutDp != null) {
			EdgeLabelLayout[] edgeLabelLayouts = (EdgeLabelLayout[]) edgeLabelLayoutDp.getObject(e);
			
			return (edgeLabelLayouts != null && edgeLabelLayouts.length > 0);
		}
		
		return false;
	}
	
	// Roots count as wide, nodes with several parents never do; otherwise the
	// node's out-degree is compared with the widest leaf-only sibling,
	// which is cached per parent.
	private boolean isWideSubtree(app.linked.Node3 child, Map<app.linked.Node3, Integer> widestChildMap) {
		// A node with several parents is never wide, and a root always is.
		if (child.inDegree() > 1)
			return false;
		else if (child.inDegree() == 0)
			return true;
		
		app.linked.Node3 parent = child.parentEdge().source();
		int widestChild = 0;
		
		if (!widestChildMap.containsKey(parent)) {
			for (app.linked.NodeCursor sc = parent.successors(); sc.valid(); sc.next()) {
				app.linked.Node3 succ = sc.current();
				int leaves = countLeaves(succ);
				
				// The widest sibling is picked by leaf count, but its out-degree is what gets
				// stored; siblings whose children are not all leaves count -1 and are never
				// picked.
				if (leaves > widestChild)
					widestChild = succ.outDegree();
			}
			
			widestChildMap.put(parent, new Integer(widestChild));
		}
		else 
			widestChild = widestChildMap.get(parent).intValue();
		
		// Integer division: with a widest sibling of 5 children the threshold is 2, so a node
		// needs at least 3 children.
		return child.outDegree() > widestChild / 2;
	}
	
	// Number of children if all of them are leaves, otherwise -1.
	private int countLeaves(app.linked.Node3 child) {
		int count = 0;
		
		// Returns -1 as soon as one child has children; a node with no children returns 0.
		for (app.linked.NodeCursor sc = child.successors(); sc.valid(); sc.next()) {
			count++;
			
			if (sc.current().outDegree() > 0)
				return -1;
		}
		
		return count;
	}
	
	/**
	 * Sets the comparator that is used to order the children of a node. 
	 */
	public void setChildComparator(Comparator childComparator) {
		this.childComparator = childComparator;
	}
	
	/**
	 * Returns the comparator for the ordering of child nodes. 
	 */
	public Comparator getChildComparator() {
		return childComparator;
	}

	/**
	 * Defines the style of the root node.
	 * The <code>rootIndex</code> should be one of the <code>ROOT_STYLE</code>
	 * values.
	 */
	public void setRootIndex(int rootIndex) {
		this.rootIndex = rootIndex;
	}
	
	/**
	 * Returns one of <code>ROOT_STYLE</code> values. Default is <code>ROOT_STYLE_LEFT</code>.
	 */
	public int getRootIndex() {
		return rootIndex;
	}
	
	/**
	 * Sets the selection mode that is passed to the edge force models.
	 */
	public void setRootSelection(int selectionMode) {
		this.rootSelection = selectionMode;
	}
	
	/**
	 * Returns the selection mode.
	 * @see EdgeForceModel
	 */
	public int getRootSelection() {
		return rootSelection;
	}
	
	/**
	 * Sets the minimum distance between a child node and its parent.
	 */
	public void setMinLevelDistance(double minLevelDistance) {
		this.minLevelDistance = minLevelDistance;
	}
	
	/**
	 * Default is 20.
	 */
	public double getMinLevelDistance() {
		return minLevelDistance;
	}
	
	/**
	 * Sets the maximum distance between a child node and its parent.
	 */
	public void setMaxLevelDistance(double maxLevelDistance) {
		this.maxLevelDistance = maxLevelDistance;
	}
	
	/**
	 * Default is 40.
	 */
	public double getMaxLevelDistance() {
		return maxLevelDistance;
	}
	
	/**
	 * Default is false.
	 */
	public boolean isLabelsEnabled() {
		return labelsEnabled;
	}

	/**
	 * Sets whether group node labels are enabled.
	 */
	public void setLabelsEnabled(boolean enable) {
		labelsEnabled = enable;
		updateLabelTranslator();
	}

	/**
	 * Returns false by default.
	 * @see #setLabelSupport(boolean)
	 */
	public boolean isLabelSupport() {
		return labelSupport;
	}

	/**
	 * Enables edge label support. A label translator is registered
	 * if this option or the labels option is enabled.
	 */
	public void setLabelSupport(boolean enable) {
		labelSupport = enable;
		updateLabelTranslator();
	}

	// Create or destroy a label translator depending
	// on whether label support or labels are enabled.
	private void updateLabelTranslator() {
		
		// A new translator is installed on each call, replacing any earlier one, and its settings
		// follow both flags.
		if (labelSupport || labelsEnabled) {
			setLabelTranslator(new LabelLayoutTranslator());
			app.layout.LayouterStage translate = getLabelTranslator();

			if (translate instanceof LabelLayoutTranslator) {
				((LabelLayoutTranslator) translate).setEdgeLabelSupport(labelSupport);
				((LabelLayoutTranslator) translate).setNodeLabelSupport(labelSupport);
				((LabelLayoutTranslator) translate).setEnabled(labelsEnabled);
				
				setLabelsActive(true);
			}
			else throw new IllegalStateException(
					"No LabelLayoutTranslator registered");
		}
		else setLabelsActive(false);
	}
	
	/**
	 * Default is 0.3.
	 */
	public double getMinRatio() {
		return minRatio;
	}
	
	/**
	 * Default is 0.3.
	 */
	public void setMinRatio(double minRatio) {
		this.minRatio = minRatio;
	}
	
	/**
	 * Default is 0.5.
	 */
	public double getMaxRatio() {
		return maxRatio;
	}

	/**
	 * Default is 0.5.
	 */
	public void setMaxRatio(double maxRatio) {
		this.maxRatio = maxRatio;
	}

	/**
	 * Defines how children are sequenced for child placement.
	 * Default is <code>NodeOrder.DEFAULT</code>.
	 */
	public void setNodeOrder(NodeOrder nodeOrder) {
		this.nodeOrder = nodeOrder;
	}
	
	/**
	 * Returns an order specification for nodes that is used
	 * in the placement process.
	 */
	public NodeOrder getNodeOrder() {
		return nodeOrder;
	}

	static boolean isLabelSupportOf(TreeLayouter layouter) {
		return layouter.labelSupport;
	}
}
