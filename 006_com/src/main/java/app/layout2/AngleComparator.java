/*
 * Orders edges by the polar angle of their target's point around a fixed center, counted from a
 * base angle, with larger angles sorting first. RadialLayouter sorts a node's edges with it when
 * child sorting is on, using the direction to the node's parent as the base.
 */
package app.layout2;

import app.layout.LayoutGraph;
import app.linked.Edge;
import app.geom.Point2;

import java.util.Comparator;

class AngleComparator implements Comparator {
	private final RadialLayouter layout;
	private final LayoutGraph graph;
	private final Point2 center;
	private final double baseAngle;
	
	AngleComparator(final RadialLayouter layouter, final LayoutGraph graph,final Point2 center,final double baseAngle) {
		this.layout = layouter;
		this.graph = graph;
		this.center = center;
		this.baseAngle = baseAngle;
	}
	
	public int compare(Object o1, Object o2) {
		Edge e1 = (Edge)o1;
		Edge e2 = (Edge)o2;
		Point2 pt1 = graph.getPoint(e1.target());
		Point2 pt2 = graph.getPoint(e2.target());
		double ang1 = RadialLayouter.angleBetween(center, pt1);
		// atan2 gives values in (-π, π]; adding a full turn to those below baseAngle puts every
		// angle in [baseAngle, baseAngle + 2π). For example, with base π a target at -π/2 becomes
		// 3π/2 and sorts before one at π/2.
		if (ang1 < baseAngle)
			ang1 = ang1 + 2 * Math.PI;
		double ang2 = RadialLayouter.angleBetween(center, pt2);
		if (ang2 < baseAngle)
			ang2 = ang2 + 2 * Math.PI;
		// reversed comparison result
		
		if( ang1 < ang2) return 1;
		if( ang1 > ang2) return -1;
		return 0;	
	}
}
