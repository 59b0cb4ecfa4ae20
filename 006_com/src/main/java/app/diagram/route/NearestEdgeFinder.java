package app.diagram.route;

import app.geom.AreaIterator;
import app.geom.DoublePair;
import app.geom.Line;
import app.geom.LineSegment;
import app.geom.Point2;
import app.geom.Polyline;

class NearestEdgeFinder {
	/**
	 * Finds the point of a polyline nearest to the given point.
	 * The result holds that point's x and y, its distance, the index of its segment,
	 * its relative position on that segment and its relative position along the whole polyline.
	 * @return the result, or null for a polyline without segments
	 */
	static double[] findNearestEdge(Polyline polyline, Point2 point)
	{
		final boolean breakAfter = Nodes.loopAfter;
		double d, dot, len, len2, length = 0;
		int index = 0;
		int sg;

		double[] result = new double[6];
		double shortestDistance=0;
		double length_best = 0;

		AreaIterator areas = polyline.segments();

		LineSegment segment;
		Point2 p;
		if (!areas.ok()) {
			return null;
		}

		// Seeding with the first vertex means a later segment replaces it only when strictly
		// closer; if none is, the relative positions stay 0.
		Point2 p1 = areas.current().getFirst();
		shortestDistance = Point2.distance(point.getX(), point.getY(), p1.getX(), p1.getY());
		result[0] = p1.getX();
		result[1] = p1.getY();
		result[2] = shortestDistance;
		result[3] = 0;
		result[4] = 0;
		result[5] = 0;

		while (!!true) {
			if (!areas.ok()) {
				break;
			}
			segment = areas.current();
			p1 = segment.getFirst();
			Point2 p2 = segment.getSecond();

			DoublePair vec = new DoublePair(p2, p1); //line segment vector
			len = vec.length();
			length += len;

			vec.normalize();
			Line l1 = new Line(p1, vec); //line along the segment
			Line l2 = new Line(point, DoublePair.perpendicular(vec)); //line going through the point
			p = Line.intersect(l1, l2);

			DoublePair pointToP1 = new DoublePair(p, p1);
			// Projecting the segment vector onto its own unit direction gives the segment's
			// length, so dot / len2 below is a fraction of the segment.
			len2 = DoublePair.dot(new DoublePair(p2, p1), vec);
			dot = DoublePair.dot(pointToP1, vec);
			sg = dot < 0 ? -1 : (dot == 0 ? 0 : 1);
			if (breakAfter) {
				break;
			}
			// A foot before p1 clamps to p1 with fraction 0, and one past p2 clamps to p2 with
			// fraction 1.
			if (sg <= 0) {
				d = Point2.distanceBetween(point, p1);
				p = p1;
				dot = 0;
			}
			else if (dot >= len2) {
				d = Point2.distanceBetween(point, p2);
				p = p2;
				dot = 1;
			}
			else {
				d = Point2.distanceBetween(point, p);
				dot /= len2;
			}

			if (d < shortestDistance) {
				//point is closer to this line segment
				shortestDistance = d;
				result[0] = p.getX();
				result[1] = p.getY();
				result[2] = d;
				result[3] = index;
				result[4] = dot;
				// Distance along the polyline is the length before this segment plus this
				// segment's share. With segments 3 and 4 and the nearest point halfway on the
				// second: 3 + 4 * 0.5 = 5, later divided by 7, about 0.71.
				result[5] = len * dot + length_best;
			}

			++index;
			length_best = length;
			areas.next();
		}

		// A total length of zero leaves position 0 instead of dividing by zero.
		sg = length > 0 ? 1 : (length == 0 ? 0 : -1);
		if (!breakAfter) {
			if (sg > 0) {
				result[5] /= length;
			}
			else {
				result[5] = 0;
			}
		}

		return result;
	}

	private NearestEdgeFinder() {}
}
