package app.graph.layout;

import app.geom.Point2;
import app.linked.Edge;
import java.util.Comparator;

/**
 * Compares two edges by the angle of their target endpoints around a
 * given center, counting from a given start angle.
 */
class AngleOrderComparator implements Comparator {

	private final Point2 center;
	private final double startAngle;
        private final ProbeSettings owner;

	AngleOrderComparator(ProbeSettings owner, Point2 center, double startAngle) {
                this.owner = owner;
		this.center = center;
		this.startAngle = startAngle;
	}

	public int compare(Object o1, Object o2) {
		Edge f1 = (Edge) o1;
		Edge f2 = (Edge) o2;
		Point2 w1 = ProbeSettings.graphOf(owner).positionOf(f1.target());
		Point2 w2 = ProbeSettings.graphOf(owner).positionOf(f2.target());

		// Angles below startAngle get one full turn added, so the order begins at startAngle and
		// wraps once around the center.
		double a1 = ProbeSettings.angleBetween(center, w1);
		if (a1 < startAngle)
			a1 = a1 + 2*Math.PI;
		double a2 = ProbeSettings.angleBetween(center, w2);
		if (a2 < startAngle)
			a2 = a2 + 2*Math.PI;
		// Larger angle sorts first, so edges come out in descending angle from the start.
		return a1 < a2 ? 1 : a1 > a2 ? -1 : 0;
	}

}
