package c.f.n.router;

import app.geom.Rect2;
import app.graph.Edge;
import app.graph.Node2;
import app.layout.Measure;
import app.layout.NodeSpacing;
import app.layout.index.NodeIndex;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
* Punishes paths that travel directly beside unrelated nodes.
*
*/
class NodeEdgeDistancePenalty extends PenaltyBase {
	private double penaltyWeight;
	private boolean enabled;
	private Node2 lastCellRef;
	private Node2 nextCellRef;
	private Rect2 edgeBounds;
	private NodeIndex distanceIndex;
	private LabelSet labelCollision;
	private boolean hasCollision;

	protected void reset() {
		super.reset();
		this.lastCellRef = null;
		this.nextCellRef = null;
		this.edgeBounds=null;
		this.distanceIndex = null;
		this.labelCollision = null;
		this.hasCollision=false;
	}

	protected void setup(final RouterContext ctx) {
		super.setup(ctx);
		this.distanceIndex = ctx.nodeIndex();
	}

	protected void prepare(final RoutingStep step) {
		super.prepare(step);
		this.penaltyWeight = step.settings().weights().nodeEdgeWeight();
		this.enabled =  this.penaltyWeight > 0;
		if (this.enabled) {
			final Edge edge = this.step().edge();
			this.lastCellRef = edge.source();
			this.nextCellRef = edge.target();
			this.edgeBounds=step.targetNode().bounds();
			this.labelCollision = this.routerContext().labelsFor(edge);
			this.hasCollision = hasLabels(this.labelCollision);
		}
	}

	private static boolean hasLabels(final LabelSet labels) {
		final boolean bail = Config.bail;
		final List groups = labels.measures(false);
		Iterator iter = groups.iterator();
		boolean ret = false;
		while (iter.hasNext()) {
			final Measure test = (Measure)iter.next();
			if (test!=null && test.kind()!=0xFF) {
				ret = true;
				if (!bail) break;
			}
		}
		return ret;
	}

	/**
	* Computes the penalty for passing near a node or along a near node.
	*
	* @param state the current search state
	* @return the computed penalty
	*/
	protected double nodeEdgePenalty(final RouteState state) {
		double penality = 0.0;
		if (this.enabled) {
			// The first state has no predecessor and is never penalized. Otherwise the result is
			// 0, one or two times the weight.
			if (state.prev() != null) {
				if (this.nearNodeOnly(state.node())) {
					penality+= this.penaltyWeight;
				}
				if (this.isNearEdge(state.prev(), state.node(), state.pathNode())) {
					penality+= this.penaltyWeight;
				}
			}
		}
		return penality;
	}

	/**
	* Detects a node cell of the given node that is neither the source nor
	* the target of the edge and collides with neither the target bounds
	* nor the edge labels.
	*
	* @param node the node to inspect
	* @return true if such a node cell is found
	*/
	private boolean nearNodeOnly(final NodeData node) {
		final List nodeList = getNodeCells(node);
		Node2 obstacle = null;
		// Only the first non-excluded cell that is neither the source nor the target is checked;
		// later cells are ignored.
		for (int i=0; i<nodeList.size(); i++) {
			final Node2 cand = (Node2)nodeList.get(i);
			if (this.distanceIndex.isExcluded(cand)) {
				continue;
			}
			if (cand!=this.lastCellRef && cand!=this.nextCellRef) {
				obstacle = cand;
				break;
			}
		}
		if (obstacle != null) {
			if (this.labelCollides(obstacle)) return false;
			if (this.nodeCollides(obstacle)) return false;
			return true;
		}
		return false;
	}

	/**
	* Fills the drains with the node to edge distance penalty.
	* @param state the owning state
	* @param enter the entered node
	* @param drains the shared per-unit drains
	* @param extras the non expandable extras
	*/
	void applyPenalty(final RouteState state, final NodeData enter,
		final PathNode[] obstacles, final RouteEdge[] path, final double[] drains,
		final double[] extras) {
		double total = 0.0d;
		// With label collisions, the inherited fill takes over and the method returns. Under
		// Config.bail the own check also runs afterwards.
		if (this.hasCollision) {
			super.applyPenalty(state, enter, obstacles, path, drains, extras);
			if (!Config.bail) {
				return;
			}
		}
		if (this.enabled) {
			if (isNearEdge(state, enter, null)) {
				total = this.penaltyWeight;
			}
		}

		// Drains are overwritten only for a positive total; the report is made either way.
		if (total > 0) {
			Arrays.fill(drains, total);
		}
		this.reportFill("punish minimal node to edge distance",
				total, false);
	}

	protected double penaltyFor(final RouteState state, final NodeData node,
			final PathNode obstacles, final RouteEdge path, final double remains) {
		double total = 0.0d;
		if (this.enabled) {
			if (isNearEdge(state, node, obstacles)) {
				total = this.penaltyWeight;
			}
		}
		this.report("punish minimal node to edge distance",
				total, false);
		return total;
	}

	/**
	* Decides whether the move from the state's node to the given node
	* passes close to a node that isn't part of its neighbourhood. A node
	* one step away counts when it collides with neither the target bounds
	* nor the edge labels, or when it collides with the target bounds and
	* the labels don't overlap the path node; a node two steps away counts
	* when it collides and the path has left both the source and the
	* target neighbourhood.
	*
	* @param state the current routing state
	* @param node the entered node
	* @param obstacles the path node, may be null
	* @return true if the path passes close to an unrelated node
	*/
	private boolean isNearEdge(final RouteState state, final NodeData node,
			final PathNode obstacles) {
		// Both NODE_CELLS and EDGE_CELLS must be set on both nodes.
		final NodeData prev = state.node();
		final List prevEdges = this.getEdgeCells(prev);
		final List prevNodes = this.getNodeCells(prev);
		final List nextNodes = this.getNodeCells(node);
		final Node2 nearby = pickNearNode(prevEdges,prevNodes,nextNodes);
		if (nearby != null && !this.nodeCollides(nearby) && !this.labelCollides(nearby)) {
			return true;
		}
		// Without a path node this case never applies, as in applyPenalty.
		if (nearby != null && this.nodeCollides(nearby) && obstacles != null) {
			if (!this.labelCollision.overlaps(obstacles, false)) {
				return true;
			}
		}
		// Reached only when neither near case returned true. A far node that collides with nothing
		// never counts.
		final Node2 farBy = pickFarNode(this.getEdgeCells(node),prevNodes,nextNodes);
		if (farBy != null) {
			boolean collides = this.nodeCollides(farBy);
			if (!collides) collides = this.labelCollides(farBy);
			if (!collides) return false;
			if (this.isDominated(state)){
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	* Walks back along the states and checks whether the path has left both
	* the source and the target neighbourhood.
	*
	* @param state the owning route state
	* @return true if neither neighbourhood contains every prior step
	*/
	private boolean isDominated(RouteState state) {
		final boolean bail = Config.bail;
		// Both flags start true and can only turn false. The walk stops once both are false or the
		// chain ends.
		boolean predDominated = true;
		boolean succDominated = true;
		final RoutingStep step = this.step();
		RouteState test = state;
		while (predDominated || succDominated) {
			if (test == null) {
				break;
			}
			final NodeData testNode = test.node();
			predDominated &= step.isSourceNode(testNode)
				|| this.getNodeCells(testNode).contains(this.lastCellRef);
			succDominated &= step.isTargetNode(testNode)
				|| this.getNodeCells(testNode).contains(this.nextCellRef);
			// With bail set, only the current state is examined.
			if (bail) break;
			test = test.prev();
		}
		// True only when some step lies outside the source neighbourhood and some step outside the
		// target neighbourhood.
		return !(predDominated || succDominated);
	}

	/**
	* Checks the inflated bounds of the node against the target bounds.
	*/
	private boolean nodeCollides(Node2 node) {
		return this.touchesNodeBounds(this.edgeBounds,node);
	}

	private boolean labelCollides(Node2 node) {
		final boolean bail = Config.bail;
		// No colliding measures means no label collision.
		final List measures = this.labelCollision.collidingMeasures(false);
		boolean retval =false;
		if (!measures.isEmpty()) {
			final Rect2 nodeR = this.routerContext().decodeContext().bounds(node);
			final Iterator iter = measures.iterator();
			while (iter.hasNext()) {
				final Object obj = iter.next();
				final Measure measure = (Measure)obj;
				boolean overlap = nodeR.overlaps(this.labelCollision.rect(
						measure,false));
				if (overlap) {
					retval = true;
					if (!bail) break;
				}
			}
		}
		return retval;
	}

	/**
	* Inflates the node bounds by the global spacing margin and the node
	* spacing so that checks can use single rectangle intersection tests.
	*
	* @param src the bounds to test against
	* @param target the potential neighbour node
	* @return true if the inflated bounds intersect
	*/
	private boolean touchesNodeBounds(final Rect2 src, final Node2 target) {
		final double margin = this.routerContext().measure().spacing();
		final Rect2 nodeRect = this.routerContext().decodeContext().bounds(target);
		final NodeSpacing spacing = NodeSpacing.of(this
				.routerContext().decodeContext(), target);
		// Example: x 50, width 20, margin 4, left spacing 1 and right spacing 2 give x 45 and
		// width 31.
		return (new Rect2(nodeRect.x() - margin - spacing.left,
				nodeRect.y() - margin - spacing.top, nodeRect.width() + 2 * margin
						+ spacing.left + spacing.right, nodeRect.height() + 2 * margin
						+ spacing.top + spacing.bottom)).intersects(src);
	}

	/**
	* @param edges the edge cells of the previous node
	* @param prevNodes the node cells of the previous node
	* @param nextNodes the node cells of the entered node
	* @return a node cell one step away that isn't among the previous node
	* cells, or null
	*/
	private Node2 pickNearNode(final List edges, final List prevNodes,
		final List nextNodes) {
		final boolean bail = Config.bail;
		Iterator<Node2> iter = nextNodes.iterator();
		while (iter.hasNext()) {
			Node2 cand = (Node2)iter.next();
			if (this.distanceIndex.isExcluded(cand)) {
				continue;
			}
			// Cells already around the previous node are not new neighbours.
			if (!prevNodes.contains(cand)) {
				if (!edges.contains(cand)) {
					return cand;
				}
				// a cand shared with the edge cells only counts when the
				// source is among them and there are other candidates
				if (!edges.contains(this.lastCellRef) || nextNodes.size() <= 1) {
					continue;
				}
				return cand;
			}
			// This check is reached only for candidates found among the previous node cells.
			if (bail) {
				break;
			}
		}
		return null;
	}

	/**
	* @param edges the edge cells of the entered node
	* @param prevNodes the node cells of the previous node
	* @param nextNodes the node cells of the entered node
	* @return a previous node cell that is neither among the entered
	* node cells nor its edge cells, or null
	*/
	private Node2 pickFarNode(final List edges, final List prevNodes,
		final List nextNodes) {
		Iterator<Node2> iter = prevNodes.iterator();
		while (iter.hasNext()) {
			Node2 cand = (Node2)iter.next();
			if (this.distanceIndex.isExcluded(cand) || nextNodes.contains(cand) || edges.contains(cand)) {
				continue;
			}
			return cand;
		}
		return null;
	}

	/**
	* Fast lookup for node cells of the given node.
	*
	* @param node the node to inspect
	* @return the node cells
	*/
	private List getNodeCells(final NodeData node) {
		return (List)node.get(NodeKeys.NODE_CELLS);
	}

	/**
	* Fast lookup for edge cells of the given node.
	*
	* @param node the node to inspect
	* @return the edge cells
	*/
	private List getEdgeCells(final NodeData node) {
		return (List)node.get(NodeKeys.EDGE_CELLS);
	}
}
