/*
 * Node obstacle for grid routing: crossingWeight returns zero for a grid line that may pass the
 * node and the node crossing cost otherwise, while createSegment spans the node's vertical extent.
 */
package app.bus.router;

import app.layout.align.GroupingKeys;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.Graph;
import app.linked.Node;

/**
 * A <code>RoutingObject</code> that represents a node.
 */
class NodeObject extends RoutingObject {
	private final Node node;
	private final double x;
	private final double y;
	/**
	 * Right and bottom are precomputed from width and height; the miss test below treats these
	 * bounds as inclusive.
	 */
	private final double right;
	private final double bottom;

	NodeObject(Node node, double x, double y, double width, double height) {
		this.node = node;
		this.x = x;
		this.y = y;
		this.right = x + width;
		this.bottom = y + height;
	}

	double crossingWeight(Edge edge, double x, double y1, double y2,
			RoutingContext gsc) {

		final Graph graph = edge.getGraph();

		final DataProvider nodeInGroupDP = graph.getDataProvider(GroupingKeys.GROUP_KEY);
		final DataProvider groupNodeIds = graph.getDataProvider(GroupingKeys.NODE_ID_KEY);
		final DataProvider edgeSourceIds = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_KEY);
		// This exemption applies only when all three providers exist: a group node costs nothing
		// for an edge whose source or target has that group's id as its parent id.
		if (groupNodeIds != null && edgeSourceIds != null && nodeInGroupDP != null) {
			if (nodeInGroupDP.getBool(this.node)) {
				Object groupId = groupNodeIds.get(this.node);
				Object edgeSourceId = edgeSourceIds.get(edge.source());
				Object edgeTargetId = edgeSourceIds.get(edge.target());
				if ((edgeSourceId != null && edgeSourceId.equals(groupId)) ||
					(edgeTargetId != null && edgeTargetId.equals(groupId))) {

					return 0;
				}
			}
		}

		// shortcut
		if (this.node == edge.source() || this.node == edge.target()) {
			// the edge ends at this node
			return 0;
		}

		// the grid line misses this node
		if (x < this.x || x > this.right || y1 > this.bottom || y2 < this.y) {
			// A line touching the border counts as crossing. Example: a node at (0, 0) sized 10×20
			// and a line at x=10 from y 20 to 30 is not missed, so it costs the node crossing
			// cost.
			return 0;
		}

		return gsc.getNodeCrossingCost();
	}

	RoutingSegment createSegment(boolean horizontal, double position) {
		// The segment spans the node's top to bottom, whatever the orientation flag.
		return new RoutingSegment(
				horizontal, position, 
				this.y, bottom, this);
	}

	/**
	 * Overwritten to return a short description.
	 */
	public String toString() {
		return "NodeObject{" + "node=" + node + '}';
	}
}
