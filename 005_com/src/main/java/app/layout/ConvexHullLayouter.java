package app.layout;

import app.graph.Cell;
import app.graph.Chain;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.geom.Orientation;
import app.geom.Point2;

/**
 * Layouter that simplifies an edge path to a convex hull.
 * 
 * <p>
 * After the core layouter has run, every bend whose neighbouring points
 * form a convex turn is removed from the edge path. In strict mode the
 * three points also have to form a monotone chain, and coinciding points
 * are not removed beforehand.
 * </p>
 * 
 * <p>
 * If a turn is not convex with the original coordinates, it is checked
 * again with coordinates rounded to the precision given by the scale, so
 * that numerical errors do not keep superfluous bends.
 * </p> 
 */
public class ConvexHullLayouter extends ComponentLayouter {
	/**
	 * The scaling factor for normalizing coordinates to avoid numerical
	 * precision problems. Coordinates are rounded to multiples of
	 * 10 to the power of minus this value.
	 */
	private double scale = 2.0;

	/**
	 * Whether a removed bend also has to keep the edge path monotone.
	 */
	private boolean strict = false;

	/**
	 * The distance below which two subsequent points are considered equal.
	 */
	private static final double EPSILON = 1.0E-6;

   /**
	* Always returns true.
	*/
	public boolean accepts(LayoutGraph graph) 
	{
		return true;
	}

	/**
	 * Returns the scaling factor for normalizing coordinates to avoid numerical
	 * precision problems.
	 * @return Returns the scale.
	 */
	public double getScale()
	{
		return scale;
	}

	/**
	 * Sets the scaling factor for normalizing coordinates to avoid numerical
	 * precision problems.
	 * @param scale The scaling factor to set.
	 * @throws IllegalArgumentException Thrown if the scaling factor is equal or 
	 *                                  less than zero.
	 */
	public void setScale(double scale)
	{
		// Fractional values are allowed, e.g. 0.5 gives a rounding factor of about 3.16.
		if(scale <= 0) {
			throw new IllegalArgumentException("Scaling factor needs to be greater than zero: " + scale);
		}
		this.scale = scale;
	}
	/**
	 * @return Returns the strict.
	 */
	public boolean getStrict()
	{
		return strict;
	}
	/**
	 * @param strict The strict to set.
	 */
	public void setStrict(boolean strict)
	{
		this.strict = strict;
	}

    /**
	* Method that does the layout.
	*/
	public void layout(LayoutGraph graph) 
	{
		layoutCore(graph);

		for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge edge = ec.edge();
			PointPath helper = graph.getPath(edge);

			// An edge without bends has nothing to simplify, so its path is left untouched.
			if(helper.pointCount() < 1) {
				continue;
			}

			// Create a new edge path. Start with source and add all helper points.
			Chain chain = new Chain();

			chain.add(graph.getSourcePoint(edge));
			for(int i = 0; i < helper.pointCount(); i++) {
				chain.add(helper.getPoint(i));
			}
			chain.add(graph.getTargetPoint(edge));

			// The size before any removal, including the coincidence pass, decides at the end
			// whether the path changed.
			int l = chain.size();

			// Remove points that coincide with their predecessor.
			if (!strict) {
				removeCollinearPoints(chain);
			}

			// Check each inner point against its last kept predecessor and its successor.
			Cell first = chain.firstCell();
			Point2 p = (Point2)first.info();
			Cell cur = first.next();
			Point2 q = (Point2)cur.info();

			// Invariant: p is the last kept point, q the candidate bend and r its successor. cur
			// starts at the second cell and next must exist, so the source and target cells are
			// never removed.
			for(Cell next = cur.next(); next != null;) {
				Point2 r = (Point2)next.info();
				Cell after = next.next();

				if(isConvex(p, q, r)) {
					chain.removeCell(cur);
				}
				else {
					// Retry with rounded coordinates to avoid numerical precision problems.
					if(isConvex(roundPoint(p), roundPoint(q), roundPoint(r))) {
						chain.removeCell(cur);
					}
					else {
						// p only advances when q is kept, so after a removal the next candidate is
						// tested against the last kept point, not the removed one.
						p = q;
					}
				}

				cur = next;
				q = r;
				next = after;
			}

			// Only assign new edge path if it changed.
			if(l != chain.size()) {
				// Remove source and target from edge path.
				chain.popFirst();
				chain.popLast();
				graph.setPath(edge, chain);
			}
		}
	}

	/**
	* Removes points that lie closer than EPSILON to the last kept point.
	* @param chain  The chain of points that is checked.
	*/
	private static void removeCollinearPoints(Chain chain)
	{
		if(chain.size() > 2) {
			Cell lastCell = chain.lastCell();
			Cell current = chain.firstCell();
			Point2 lastPoint = (Point2)current.info();
			
			for(current = current.next(); current != null; current = current.next()) {
				Point2 nextPoint = (Point2)current.info();

				if(!nextPoint.equals(lastCell) && Point2.distance(lastPoint, nextPoint) < EPSILON) {
					chain.removeCell(current);
				}
				else {
					lastPoint = nextPoint;
				}
			}
		}
	}

    /**
	* Checks if three points are convex.
	* @param a  The first point.
	* @param b  The second point.
	* @param c  The third point.
	* @return Returns true if the points are convex, otherwise false.
	*/
	private boolean isConvex(Point2 a, Point2 b, Point2 c)
	{
		// Check if we have a "left turn".
		if(!Orientation.isLeftTurn(a, b, c)) {
			return false;
		}

		if(strict && !isMonotone(a, b, c)) {
			return false;
		}

		return true;
	}

    /**
	* Checks if a sequence of three points is forming a monotone chain.
	*/
	private boolean isMonotone(Point2 a, Point2 b, Point2 c)
	{
		// Both steps must point the same way on each axis. Equal coordinates count as not greater:
		// for x values 1, 1, 2 both tests are false, which counts as monotone.
		boolean xDir1 = a.x > b.x;
		boolean xDir2 = b.x > c.x;

		if(xDir1 != xDir2) {
			return false;
		}

		boolean yDir1 = a.y > b.y;
		boolean yDir2 = b.y > c.y;

		if(yDir1 != yDir2) {
			return false;
		}

		return true;
	}

	/**
	* Rounds a point to the configured accuracy.
	*/
	private Point2 roundPoint(Point2 point)
	{
		// With scale 2 the factor is 100: 1.23456 becomes rint(123.456) / 100 = 1.23. Math.rint
		// rounds halves to even, so 0.125 gives 12.5, then 12, then 0.12.
		double scaling = Math.pow(10.0d, scale);

		double x = Math.rint(point.getX() * scaling) / scaling;
		double y = Math.rint(point.getY() * scaling) / scaling;

		return new Point2(x, y);
	}
}
