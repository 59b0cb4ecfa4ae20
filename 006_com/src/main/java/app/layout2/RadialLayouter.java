/*
 * Places the nodes of a tree radially around a chosen root. layout picks the root, stores each
 * subtree's area in the graph's angle store and creates one NodeInfo per node, indexed by node
 * index. placeChildren then works bottom-up: it summarizes every subtree as a convex polygon and
 * fans the children out around their parent within an angle span. propagatePositions finally sets
 * absolute locations top-down from the root at the origin. NodeInfo angles are in degrees, while
 * angleBetween and the rotations in propagatePositions use radians; the comparator classes read
 * nodeInfos and nodeAngles, which only layout sets.
 */
package app.layout2;

import app.layout.AbstractLayouter;
import app.layout.EdgeRouter;
import app.layout.LayoutGraph;
import app.layout.LayoutStage;
import app.layout.align.FixedNodesStage;
import app.linked.ChainList;
import app.linked.Cursor2;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.Graph;
import app.linked.InvalidElementException;
import app.linked.ListCell;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import app.geom.Angles;
import app.geom.Point2;
import graph.centrality.SubgraphSplitter;
import graph.transform.Console2;
import graph.transform.NumberUtil;

import java.util.Comparator;

public class RadialLayouter extends AbstractLayouter {
	/**
	 * chooseRoot maps 1 to the tree center, 2 to the weighted center, and any other value,
	 * including 0, to a peripheral node.
	 */
	public final static byte 
		SELECTION_CENTER = 0,
		SELECTION_WEIGHTED_CENTER = 1;
	/**
	 * orderChildren handles CHILD_ORDER_FIXED itself; every other value, CHILD_ORDER_LEAF_BASED
	 * included, takes the alternating subtree order.
	 */
	public final static byte 
		CHILD_ORDER_FIXED = 0,
		CHILD_ORDER_ALTERNATING = 1,
		CHILD_ORDER_LEAF_BASED = 2;
	/**
	 * OutAngleComparator treats stored subtree areas that differ by no more than this as equal.
	 */
	private static double tolerance = 1000.0;
	/**
	 * Both are in degrees: leafAngle is the span used at a node with no in-edge, such as the root,
	 * and childAngleSpan the span at every other node.
	 */
	private double childAngleSpan = 340, leafAngle = 360;
	private double nodeDistance = 40;
	private boolean compact = false;
	/**
	 * Each widening round in balanceChildren multiplies every child radius by 1 + growthFactor;
	 * the setter keeps the value in (0, 1].
	 */
	private double growthFactor = 0.5;
	private byte rootSelection = SELECTION_CENTER;
	private boolean sortChildren = false;
	private int margin = 0;
	/**
	 * Holds the summed node area of each subtree during layout; it is disposed at the end of
	 * layout.
	 */
	private TypedStore nodeAngles; 
	private byte childOrdering = CHILD_ORDER_FIXED;
	/**
	 * Indexed by node.index() and sized to the node count, so it only covers nodes present when
	 * layout started.
	 */
	private NodeInfo[] nodeInfos;
	protected LayoutGraph graph;
	private Comparator childComparator ;
	/**
	 * Disables the fixed-nodes stage when the stage is one, so it does not run around this
	 * layouter.
	 */
	public RadialLayouter() {
		super();
		LayoutStage mstage = getStage();
		if(mstage instanceof FixedNodesStage) {
			((FixedNodesStage)mstage).setEnabled(false);
		}
	}
	public Comparator getChildComparator() {
		return this.childComparator;
	}
	public void setChildComparator(Comparator childComparator) {
		this.childComparator = childComparator;
	}
	public byte getChildOrdering() {
		return childOrdering;
	}
	public void setChildOrdering(byte childOrdering) {
		this.childOrdering = childOrdering;
	}
	public int getMargin() {
		return margin;
	}
	public void setMargin(int margin) {
		this.margin = margin;
	}
	public boolean isSortChildren() {
		return sortChildren;
	}
	public void setSortChildren(boolean sortChildren) {
		this.sortChildren = sortChildren;
	}
	public void setRootSelection(byte rootSelection) {
		this.rootSelection = rootSelection;
	}
	public byte getRootSelection() {
		return rootSelection;
	}
	/**
	 * Clamps the span to 1..359 degrees; for example, 400 becomes 359.
	 */
	public void setChildAngleSpan(int childAngleSpan) {
		if (childAngleSpan  < 1) {
			this.childAngleSpan = 1;
			return;
		}
		if (childAngleSpan > 359) {
			this.childAngleSpan = 359;
			return;
		}
		this.childAngleSpan = childAngleSpan;
	}
	public void setLeafAngle(int leafAngle) {
		if (leafAngle < 1) {
			this.leafAngle = 1;
			return;
		}
		if (leafAngle > 359) {
			this.leafAngle = 359;
			return;
		}
		this.leafAngle = leafAngle;
	}
	public int getLeafAngle() {
		return (int)leafAngle;
	}
	public int getChildAngleSpan() {
		return (int)childAngleSpan;
	}
	public void setCompact(boolean compact) {
		this.compact = compact;
	}
	public boolean isCompact() {
		return compact;
	}
	/**
	 * A value of 0 or below becomes 0.05, and anything above 1 becomes 1.
	 */
	public void setGrowthFactor(double growthFactor) {
		if (growthFactor <= 0.0)
			growthFactor = 0.05;
		if (growthFactor > 1.0)
			growthFactor = 1.0;
		this.growthFactor = growthFactor;
	}
	public double getGrowthFactor() {
		return growthFactor;
	}
	public void setNodeDistance(int nodeDistance) {
		this.nodeDistance = nodeDistance;
	}
	public int getNodeDistance() {
		return (int)nodeDistance;
	}
	/**
	 * Each step needs the one before it. The root must be known before collecting edges, areas
	 * must be stored before any comparator reads them, and NodeInfos must exist before
	 * placeChildren. Relative offsets must be computed before propagatePositions turns them into
	 * locations.
	 */
	public void layout(final LayoutGraph graph) {
		// A graph that is not a tree is rejected with InvalidElementException before any state is
		// touched.
		if(!SubgraphSplitter.isTree(graph)) {
			throw new InvalidElementException("Graph is not a tree");
		}
		this.graph = graph;
		nodeAngles = graph.getAngleStore();
		Node3 root = chooseRoot();
		EdgeList backEdges = SubgraphSplitter.collectEdges(graph, root);
		computeSubtreeWidth(root, nodeAngles);
		EdgeRouter.route(graph);
		nodeInfos = new NodeInfo[graph.nodeCount()];
		for (NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
			Node3 nd = nc.node();
			if (nd != root) {
				// A child's radius is nodeDistance plus its parent's radius. For example, with
				// nodeDistance 40, margin 0 and a 20x20 parent in non-compact mode, it is 40 +
				// 1.41*10 = 54.1.
				setNodeInfo(nd, new NodeInfo(nodeDistance + computeRadius(nd.firstInEdge().sourceNode())));
			} else {
				// The root's radius is at least the margin.
				setNodeInfo(nd, new NodeInfo(Math.max(nodeDistance, margin)));
			}
		}
		placeChildren(root);
		graph.setLocation(root, 0, 0);
		propagatePositions(root);
		// The collected edges are routed only after every node has its final location.
		while (! backEdges.isEmpty())
			graph.routeEdge(backEdges.removeFirst());
		graph.disposeStore(nodeAngles);
	}
	/**
	 * Post-order sum of width*height over the subtree, stored per node. For example, a 10x10 node
	 * with two 20x10 leaves stores 100 + 200 + 200 = 500.
	 */
	private double computeSubtreeWidth(final Node3 root, final TypedStore nodeAngles) {
		double result = graph.getWidth(root) * graph.getHeight(root);
		for (Edge e = root.firstOutEdge(); e != null; e = e.nextOutEdge()) {
			result = result + computeSubtreeWidth(e.target(), nodeAngles);
		}
		nodeAngles.setDouble(root, result);
		return result;
	}
	public boolean isTree(final LayoutGraph graph) {
		return SubgraphSplitter.isTree(graph);
	}
	/**
	 * Only valid after layout has filled nodeInfos.
	 */
	protected NodeInfo getNodeInfo(final Node3 node) {
		return nodeInfos[node.index()];
	}
	/**
	 * Value 1 picks the center, 2 the weighted center, and anything else a peripheral node.
	 */
	protected Node3 chooseRoot() {
		switch (rootSelection) {
			case 1 :
				return SubgraphSplitter.center(graph);
			case 2 :
				return SubgraphSplitter.weightedCenter(graph);
			default :
				return SubgraphSplitter.peripheral(graph);
		}
	}
	/**
	 * Measures the wedge each child subtree needs. While the wedges sum to more than the span, it
	 * pushes every child farther out and measures again. Any leftover span is then split equally
	 * onto both sides of each child. For example, with span 340, a wedge sum of 300 and degree 4,
	 * each side gets (340-300)/8 = 5.
	 */
	protected void balanceChildren(final Node3 root) {
		double angleSpan = getAngleSpan(root);
		double sum = computeAngleOffsets(root);
		// widen the children until their subtrees fit into the angle span
		while (sum > angleSpan) {
			for (NodeCursor nc = root.childCursor(); nc.valid(); nc.next()) {
				NodeInfo ni = getNodeInfo(nc.node());
				// A larger radius lets the same polygon cover a narrower angle seen from the
				// parent.
				ni.radius = ni.radius * (1 + growthFactor);
			}
			sum = computeAngleOffsets(root);
		}
		double offset = (angleSpan - sum) / (2 * root.degree());
		sum = 0;
		for (NodeCursor nc = root.childCursor(); nc.valid(); nc.next()) {
			NodeInfo ni = getNodeInfo(nc.node());
			ni.leftShift = ni.leftShift + offset;
			ni.rightShift = ni.rightShift + offset;
			sum = sum + ni.leftShift + ni.rightShift;
		}
		orderChildren(root);
	}
	/**
	 * Priority is sortChildren first, then a set childComparator, then childOrdering.
	 */
	protected void orderChildren(final Node3 root) {
		if (sortChildren) {
			installAngleComparator(root);
			return;
		}
		if(childComparator!=null) {
			root.sortEdges(childComparator);
			return;
		} 	
		switch(childOrdering) {
			
			case CHILD_ORDER_FIXED: {
				reorderEdgesByAngle(root);			
			}break;
			default: { //alternating pattern
				reorderEdgesBySubtree(root);
			}
		}
		
	}
	/**
	 * Radians in (-π, π], measured from the positive x axis.
	 */
	static double angleBetween(final Point2 center,final Point2 point) {
		double dx = point.x - center.x;
		return Math.atan2(point.y - center.y, dx);
	}
	/**
	 * The base angle points at the parent. A node with no in-edge uses π, the negative x
	 * direction.
	 */
	private void installAngleComparator(final Node3 root) {
		LayoutGraph graph = (LayoutGraph) root.getGraph();
		Point2 center = graph.getPoint(root);
		Point2 parentPt = null;
		if (root.inDegree() > 0) {
			parentPt = graph.getPoint(root.lastInEdge().source());
		}
		double baseAngle = (parentPt == null) ? Math.PI : angleBetween(center, parentPt);
		root.sortEdges(new AngleComparator(this, graph,center, baseAngle));
	}
	
	/**
	 * Sorts ascending with OutAngleComparator, detaches all edges, and reattaches them taking the
	 * two ends alternately. For example, 5 edges are reattached in the order 0, 4, 1, 3, 2, and 4
	 * edges in the order 0, 3, 1, 2.
	 */
	private void reorderEdgesByAngle(final Node3 root) {
		Edge[] edges = new Edge[root.degree()];
		int i = 0;
		EdgeCursor ec;
		for (ec = root.adjacentEdges(); ec.valid(); ec.next()) {
			edges[i++] = ec.edge();
		}
		Comparator comp = new OutAngleComparator(this);
		NumberUtil.sort(edges, comp);
		for (i = 0; i < edges.length; ++i)
			graph.detachEdge(edges[i]);
		for (i = 0; i < edges.length; ++i) {
			int j = edges.length - 1 - i;
			// Stops once the two indices cross, so no edge is attached twice.
			if (j < i)
				break;
			graph.attachEdge(edges[i]);
			if (j == i)
				break;
			graph.attachEdge(edges[j]);
		}
	}

	/**
	 * Sorts ascending by total wedge angle, then reattaches the even indices ascending and the odd
	 * ones descending. For example, 5 edges give 0, 2, 4, 3, 1 and 4 edges give 0, 2, 3, 1, so the
	 * widest subtrees end up in the middle.
	 */
	private void reorderEdgesBySubtree(Node3 root) {
		Edge[] edges = new Edge[root.degree()];
		int i = 0;
		EdgeCursor ec;
		for (ec = root.adjacentEdges(); ec.valid(); ec.next()) {
			edges[i++] = ec.edge();
		}
		Comparator comp = new SubtreeComparator(this);
		NumberUtil.sort(edges, comp);
		for (i = 0; i < edges.length; ++i)
			graph.detachEdge(edges[i]);
		for (i = 0; i < edges.length; i += 2)
			graph.attachEdge(edges[i]);
		int lastHalf = edges.length - 1;
		// Makes lastHalf the highest odd index.
		if (lastHalf % 2 == 0) {
			lastHalf--;
		}
		for (i = lastHalf; i > 0; i -= 2) {
			graph.attachEdge(edges[i]);
		}
	}
	/**
	 * A node with no in-edge gets leafAngle, a node of degree 2 gets at most 180, and any other
	 * node gets childAngleSpan.
	 */
	protected double getAngleSpan(final Node3 root) {
		if (root.inDegree() == 0)
			return leafAngle;
		if (root.degree() == 2)
			return Math.min(180.0, childAngleSpan);
		return childAngleSpan;
	}
	/**
	 * Seen from the parent, it finds the angles of the extreme lines to each child's convex
	 * polygon. These become the child's leftShift and rightShift in degrees, and their sum over
	 * all edges is returned. Each side walks the polygon from its first vertex, backward for the
	 * left and forward for the right. It stops when the slope from the base point to a vertex no
	 * longer exceeds, or falls below, the slope of the polygon edge.
	 */
	protected double computeAngleOffsets(final Node3 root) {
		double result = 0;
		double rootRadius = computeRadius(root);
		for (EdgeCursor ec = root.adjacentEdges(); ec.valid(); ec.next()) {
			Edge leaves = ec.edge();
			NodeInfo edgesInfo = getNodeInfo(leaves.target());
			// The parent's position in the child's polygon frame: radius to the left of the
			// polygon's x = 0 line, level with the child's center.
			double leavesBaseX = - edgesInfo.radius;
			double leavesBaseY = edgesInfo.offsetY;
			double maxSlope = 0;
			double currSlope = maxSlope + 1;
			ChainList boundary = edgesInfo.bounds;
			ListCell islc;
			Point2 pip = null;
			for (islc = boundary.firstNode(), pip = (Point2)islc.value(); true; ) {
				if (currSlope > maxSlope) {
					Point2 previousPip = pip;
					islc = boundary.prevCircular(islc);
					pip = (Point2)islc.value();
					maxSlope = (pip.getY() - previousPip.getY()) / (pip.getX() - previousPip.getX());
					currSlope = (previousPip.getY() - leavesBaseY) / (previousPip.getX() - leavesBaseX);
				} else {
					edgesInfo.leftShift = - Angles.toDegrees(Math.atan(currSlope));
					break;
				}
			}
			Point2 prevPip = null;
			maxSlope = 0;
			currSlope = maxSlope - 1;
			for (islc = boundary.firstNode(), prevPip = (Point2)islc.value(); true; ) {
				pip = (Point2)islc.next().value();
				// Skips a vertex with the same x as its predecessor, where the edge slope would
				// divide by zero.
				if (pip.getX() == prevPip.getX()) {
					islc = islc.next();
					prevPip = (Point2)islc.value();
				} else {
					while (true) {
						if (currSlope < maxSlope) {
							Point2 previousPip = prevPip;
							islc = boundary.nextCircular(islc);
							prevPip = (Point2)islc.value();
							maxSlope = (prevPip.getY() - previousPip.getY()) / (prevPip.getX() - previousPip.getX());
							currSlope = (previousPip.getY() - leavesBaseY) / (previousPip.getX() - leavesBaseX);
						} else {
							edgesInfo.rightShift = Angles.toDegrees(Math.atan(currSlope));
							break;
						}
					}
					break;
				}
			}
			result = result + edgesInfo.leftShift + edgesInfo.rightShift;
		}
		return result;
	}

	void setNodeInfo(final Node3 node, final NodeInfo nodeInfo) {
		nodeInfos[node.index()] = nodeInfo;
	}
	/**
	 * A leaf's bounds are a square of side twice its radius, with its center at the square's
	 * middle. For example, a 20x20 leaf with margin 0 gets a side of 28.2 and an offset of 14.1.
	 */
	void initLeafBounds(final Node3 leaf) {
		NodeInfo leafInfo = getNodeInfo(leaf);
		ChainList bounds = new ChainList();
		double dim = 2 * computeRadius(leaf);
		bounds.add(new Point2(0, 0));
		bounds.add(new Point2(0, dim));
		bounds.add(new Point2(dim, dim));
		bounds.add(new Point2(dim, 0));
		leafInfo.bounds = bounds;
		leafInfo.offsetX = dim / 2;
		leafInfo.offsetY = dim / 2;
	}
	/**
	 * Builds the hull of a square of the node's radius around the node and its children's
	 * polygons, which placeChildren has already rotated into this node's frame. It then shifts the
	 * hull so its minimum corner is at 0, and records the node's center in that shifted frame as
	 * the offset.
	 */
	void buildBoundingPolygon(final Node3 root) {
		if (root.degree() == 0) {
			initLeafBounds(root);
			return;
		}
		double minX = Double.MAX_VALUE, maxX = - Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = - Double.MAX_VALUE;
		NodeInfo rootInfo = getNodeInfo(root);
		double rootRadius = computeRadius(root);
		ChainList bounds = new ChainList();
		bounds.add(new Point2(- rootRadius, - rootRadius));
		bounds.add(new Point2(- rootRadius, rootRadius));
		bounds.add(new Point2(rootRadius, - rootRadius));
		bounds.add(new Point2(rootRadius, rootRadius));
		for (NodeCursor nc = root.childCursor(); nc.valid(); nc.next()) {
			bounds.concat(getNodeInfo(nc.node()).bounds);
		}
		ChainList convexBounds = Angles.convexHull(bounds);
		for (Cursor2 cvc = convexBounds.newCursor(); cvc.hasCurrent(); cvc.advance()) {
			Point2 pt = (Point2)cvc.current();
			if (pt.getX() < minX) {
				minX = pt.getX();
			}
			if (pt.getX() > maxX) {
				maxX = pt.getX();
			}
			if (pt.getY() < minY) {
				minY = pt.getY();
			}
			if (pt.getY() > maxY) {
				maxY = pt.getY();
			}
		}
		double width = maxX - minX;
		double height = maxY - minY;
		ChainList localConvexBounds = new ChainList();
		for (Cursor2 cvc = convexBounds.newCursor(); cvc.hasCurrent(); cvc.advance()) {
			Point2 pt = (Point2)cvc.current();
			localConvexBounds.add(new Point2(pt.getX() - minX, pt.getY() - minY));
		}
		rootInfo.bounds = localConvexBounds;
		rootInfo.offsetX = - minX;
		rootInfo.offsetY = - minY;
	}
	/**
	 * Post-order: children are placed first so their polygons and wedges exist when
	 * balanceChildren measures them. Afterwards the node's own polygon is built from the rotated
	 * children.
	 */
	void placeChildren(final Node3 root) {
		if (root.degree() == 0) {
			buildBoundingPolygon(root);
			return;
		}
		for (NodeCursor nc = root.childCursor(); nc.valid(); nc.next()) {
			placeChildren(nc.node());
		}
		balanceChildren(root);
		double currAngle = 0;
		for (NodeCursor nc  = root.childCursor(); nc.valid(); nc.next()) {
			NodeInfo childInfo = getNodeInfo(nc.node());
			// Children fan out from 180 - (360 - span)/2 downward, which leaves the unused gap
			// centered on 180°, toward this node's parent. For example, with span 340 and a first
			// child with rightShift 20 and no extra angle, rotAngle is 170 - 0 - 20 = 150.
			double rotAngle = 180 - (360 - getAngleSpan(root)) / 2 - currAngle - (childInfo.rightShift + childInfo.extraAngle);
			currAngle = currAngle + childInfo.getTotalAngle();
			rotAngle = Angles.toRadians(rotAngle);
			double isinAngle = Math.sin(rotAngle);
			double icosAngle = Math.cos(rotAngle);
			for (ListCell islPip = childInfo.bounds.firstNode(); islPip != null; islPip = islPip.next()) {
				Point2 pip = (Point2)islPip.value();
				// Moves the polygon out by radius and centers it on the x axis before rotating it
				// about the parent.
				double rotX = pip.getX() + childInfo.radius;
				double rotY = pip.getY() - childInfo.offsetY;
				pip = new Point2(rotX * icosAngle - rotY * isinAngle, rotX * isinAngle + rotY * icosAngle);
				islPip.setValue(pip);
			}
			double 
				offX = childInfo.offsetX + childInfo.radius,
				offY = 0;
			// The child's center lies offsetX + radius along the rotated axis; from here on the
			// offset is relative to the parent's center.
			childInfo.offsetX = offX * icosAngle;
			childInfo.offsetY = offX * isinAngle;
		}
		buildBoundingPolygon(root);
	}
	/**
	 * Pre-order: each child's location is its parent's location plus its offset. For a node that
	 * has a parent, the offset is first rotated by π plus the angle to that parent, so the local x
	 * axis points away from the parent. The rotated offsets overwrite NodeInfo, so this runs once
	 * per layout.
	 */
	void propagatePositions(final Node3 root) {
		Point2 rootPos = graph.getPoint(root);
		double rootRotAngle = 0;
		if (root.inDegree() > 0) {
			Node3 parent = root.firstInEdge().sourceNode();
			Point2 parentPos = graph.getPoint(parent);
			rootRotAngle = Math.PI + Math.atan2(parentPos.getY() - rootPos.getY(), parentPos.getX() - rootPos.getX());
		} 
		double 
			icosRootRotAngle = 0, 
			isinRootRotAngle = 0;
		for (NodeCursor nc = root.childCursor(); nc.valid(); nc.next()) {
			Node3 child = nc.node();
			NodeInfo childInfo = getNodeInfo(child);
			double chOffX = childInfo.offsetX, chOffY = childInfo.offsetY;
			// The root keeps its offsets unrotated, since its angle stays 0.
			if (rootRotAngle != 0) {
				icosRootRotAngle = Math.cos(rootRotAngle);
				isinRootRotAngle = Math.sin(rootRotAngle);
				double icosChangle = childInfo.offsetX;
				double isinChangle = childInfo.offsetY;
				chOffX = icosChangle * icosRootRotAngle - isinChangle * isinRootRotAngle;
				chOffY = icosChangle * isinRootRotAngle + isinChangle * icosRootRotAngle;
				childInfo.offsetX = chOffX;
				childInfo.offsetY = chOffY;
			}
			graph.setLocation(child, rootPos.getX() + childInfo.offsetX, rootPos.getY() + childInfo.offsetY);
			propagatePositions(child);
		}
	}
	/**
	 * Compact mode uses a quarter of width plus height; otherwise it uses 1.41 (about √2) times
	 * half the larger side. Both add half the margin. For example, a 30x10 node gives 10 in
	 * compact mode and 21.15 otherwise.
	 */
	double computeRadius(Node3 node) {
		if (compact) {
			return (graph.getWidth(node) + graph.getHeight(node)) / 4.0 +0.5*margin;
		} else {
			return 1.41 * (Math.max(graph.getWidth(node), graph.getHeight(node)) / 2.0) +0.5*margin;
		}
	}

	/**
	 * Prints each node with its value in floats and each adjacent edge with its value in nominals.
	 */
	void debugPrint(Graph graph, Object location, EdgeMap nominals, TypedStore floats) {
		Console2.print(location);
		Console2.print((Object) ("nodes: " + graph.nodeCount()));
		for (NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
			Node3 node = nc.node();
			Console2.print((Object) (node + " inAngle: " + floats.getObject(node)));
			for (EdgeCursor ec = node.adjacentEdges(); ec.valid(); ec.next()) {
				Edge edge = ec.edge();
				Node3 target = edge.target();
				Console2.print((Object) (" >edge to " + target + " outAngle: " + nominals.get(edge)));
			}
		}
	}
	/**
	 * Lets the comparators in this package read the area store.
	 */
	static TypedStore getNodeAngles(RadialLayouter instance) {
		return instance.nodeAngles;
	}
	static double getTolerance() {
		return tolerance;
	}
}
