/*
 * Orders edges by the value the layouter's node angle store holds for each target, which layout
 * fills with the summed node areas of that subtree. Values within the tolerance of each other
 * count as equal, and the tie is then broken by comparing the children's total wedge angles.
 */
package app.layout2;

import app.linked.Edge;
import app.linked.Node3;
import graph.transform.NumberUtil;
import graph.transform.SortKey;

import java.util.Comparator;

class OutAngleComparator implements SortKey, Comparator {
	private final RadialLayouter layout;
	
	OutAngleComparator(final RadialLayouter radialLayout) {
		this.layout = radialLayout;
	}

	public int compare(Object o1, Object o2) {
		Edge e1 = (Edge) o1;
		Edge e2 = (Edge) o2;
		Node3 nd1 = e1.target();
		Node3 nd2 = e2.target();
		double ang1 = RadialLayouter.getNodeAngles(layout).getDouble(nd1);
		double ang2 = RadialLayouter.getNodeAngles(layout).getDouble(nd2);
		// With the tolerance of 1000, areas of 5000 and 5600 are treated as equal and fall through
		// to the wedge comparison.
		if (ang1 > ang2 + RadialLayouter.getTolerance())
			return 1;
		if (ang1 + RadialLayouter.getTolerance() < ang2)
			return -1;
		return NumberUtil.compare(
			layout.getNodeInfo(nd1).getTotalAngle(),
			layout.getNodeInfo(nd2).getTotalAngle());
	}
}
