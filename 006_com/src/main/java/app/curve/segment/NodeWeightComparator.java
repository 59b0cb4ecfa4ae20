/*
 * Orders edges that touch referenceNode by the b value of an extent at that node, larger first.
 * The horizontal extent is used when the node is the edge's source, the vertical one when it is
 * the target.
 */
package app.curve.segment;

import java.util.Comparator;

import app.layout.LayoutGraph;
import app.linked.Edge;
import app.linked.Node3;

class NodeWeightComparator implements Comparator {

	/**
	 * Must be set before sorting; an edge whose source and target both differ from it makes
	 * compare throw IllegalStateException.
	 */
	Node3 referenceNode;
	private final LayoutGraph graph;
	
	public NodeWeightComparator(LayoutGraph graph) {
		this.graph = graph;
	}

	public int compare(Object o1, Object o2) {
		/*
		 * Compare the extents at the reference node's end, larger first.
		 */
		double d1 = 0;
		double d2 = 0;
		
		Edge e1 = (Edge) o1;
		Edge e2 = (Edge) o2;

		if(e1.source() == referenceNode) {
			d1 = graph.getHorizontalExtent(e1).b;
		} else if(e1.target() == referenceNode) {
			d1 = graph.getVerticalExtent(e1).b;
		} else {
			throw new IllegalStateException();
		}
		
		if(e2.source() == referenceNode) {
			d2 = graph.getHorizontalExtent(e2).b;
		} else if(e2.target() == referenceNode) {
			d2 = graph.getVerticalExtent(e2).b;
		} else {
			throw new IllegalStateException();
		}
		
		// For example, b values 5 and 3 return -1, so the 5 edge sorts first.
		return d1 > d2 ? -1 : d1 < d2 ? 1 : 0;
	}
}
