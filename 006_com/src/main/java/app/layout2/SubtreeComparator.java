/*
 * Orders edges ascending by the total wedge angle of their target node, which
 * reorderEdgesBySubtree uses to push the widest subtrees toward the middle of a node's children.
 */
package app.layout2;

import app.linked.Edge;
import app.linked.Node3;
import graph.transform.NumberUtil;

import java.util.Comparator;

class SubtreeComparator implements Comparator {
	private final RadialLayouter layout;
	
	SubtreeComparator(RadialLayouter layout) {
		this.layout = layout;
	}

	public int compare(Object o1, Object o2) {
		Edge e1 = (Edge) o1;
		Edge e2 = (Edge) o2;
		Node3 nd1 = e1.target();
		Node3 nd2 = e2.target();
		return NumberUtil.compare(
			layout.getNodeInfo(nd1).getTotalAngle(),
			layout.getNodeInfo(nd2).getTotalAngle());
	}
}
