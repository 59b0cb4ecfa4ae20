/*
 * Builds candidate placement lines for a label from where obstacle nodes sit relative to the
 * label's own nodes. For each label node and obstacle pair, the vertical center offset gives a
 * horizontal line and the horizontal offset gives a vertical line. Each line is moved onto the
 * label box center, kept only if it lies inside the allowed quadrant, and weighted by its distance
 * to the source center. Results gather in a set ordered by Candidate.COMPARATOR.
 */
package app.labels;

import app.geom.Point2;
import app.layout.Diagram;
import app.layout.EdgeRouter;
import app.layout.align.GroupHelper;
import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.SortedSet;
import java.util.TreeSet;

class PositionGenerator {
	
	/* hits all node centers */
	public SortedSet generatePositions(Diagram dia, ElementList obstacles,
			ElementList item, PlacedRect allowedQuadrant, Point2 sourceCenter, boolean obstacleUp) {
		boolean guard = LayoutBase.guard;

		SortedSet rs = new TreeSet(Candidate.COMPARATOR);

		GroupHelper gc = new GroupHelper(dia);
		Rectangle2D labelBox = EdgeRouter.nodesBounds(dia, item.nodes());
		Rectangle2D obstacleBox = EdgeRouter.nodesBounds(dia, obstacles.nodes());

		// store y/x offsets to center
		HashSet yoffsets = new HashSet();
		HashSet xoffsets = new HashSet();

		// Lines reach past the obstacle bounds by the extent factor times the label size on each
		// side; e.g. obstacles spanning x 100..300, label width 40 and factor 2 give minX 20 and
		// maxX 380.
		double minX = obstacleBox.getMinX() - dia.getExtentFactor() * labelBox.getWidth();
		double maxX = obstacleBox.getMaxX() + dia.getExtentFactor() * labelBox.getWidth();
		double minY = obstacleBox.getMinY() - dia.getExtentFactor() * labelBox.getHeight();
		double maxY = obstacleBox.getMaxY() + dia.getExtentFactor() * labelBox.getHeight();

		boolean added = false;
		NodeCursor cur = item.nodes();

		while (cur.hasCurrent()) {
			Node3 n = cur.node();
			
			if (guard)
				return rs;
				
				NodeCursor cur0 = obstacles.nodes();

				while (cur0.hasCurrent()) {

					Node3 m = cur0.node();

					double dy = dia.getCenterY(m) - dia.getCenterY(n);

					// reduce candidates by only allowing for
					// unique y-offsets of obstacles
					boolean newOffset = yoffsets.add(new Double(dy));

					if (guard)
						break;

					if (newOffset) {

						// Shifting the label box center by dy lines node n up with obstacle m;
						// e.g. box center 50, n at 40 and m at 100 give dy 60 and tz 110.
						double tz = labelBox.getCenterY() + dy;

						if (tz >= allowedQuadrant.getY()
								&& tz <= allowedQuadrant.getY()
								+ allowedQuadrant.getHeight()) {

							int width2;

							// With obstacleUp the weight is only the vertical distance; otherwise
							// it is the straight-line distance.
							if(obstacleUp) {
							     width2 = (int) Math.abs(dia.getCenterY(m) - sourceCenter.getY());
	                            if (guard)
							    width2 = (int) Point2.distance(dia.getCenter(m), sourceCenter);
							} else {
								width2 = (int) Point2.distance(dia.getCenter(m), sourceCenter);
							}

							// Only horizontal lines set this flag, so vertical lines never stop
							// the fallback below.
							added = true;

							rs.add(new Candidate(
									new Point2(minX, tz),
									new Point2(maxX, tz), width2));
						}
					}
					double dx = dia.getCenterX(m) - dia.getCenterX(n);

					// reduce candidates by only allowing for
					// unique x-offsets of obstacles
					if (xoffsets.add(new Double(dx))) {
						double ty = labelBox.getCenterX() + dx;

						if (ty >= allowedQuadrant.getX()
								&& ty <= allowedQuadrant.getX()
								+ allowedQuadrant.getWidth()) {
						
							int width3 = (int) Point2.distance(dia.getCenter(m), sourceCenter);

							rs.add(new Candidate(new Point2(ty, minY),
									new Point2(ty, maxY), width3));
						}
					}
					cur0.advance();
					if (guard)
					break;
				}

				cur.advance();
				if (guard)
				break;
			
		}

		// When no horizontal line was accepted, a single line through the quadrant's reference
		// point is added, weighted by its vertical distance to the source center.
		if (added == false && obstacleUp) {
		    // assign initial position at the reference point
		    double ty =  allowedQuadrant.getReferencePoint().getY();
		    int width = (int) Math.abs(ty - sourceCenter.getY());
		    rs.add(new Candidate(new Point2(minX, ty), new Point2(maxX, ty),
					width));	
		}
        
		gc.dispose();

		return rs;
	}
}
