package app.bus.router;

import app.linked.Edge;

/**
 * A <code>RoutingObject</code> that represents a line.
 */
class EdgeObject extends RoutingObject {
	private final double x1;
	private final double y1;
	private final double x2;
	private final double y2;

	EdgeObject(double x1, double y1, double x2, double y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	/**
	 * Overwritten to return a short description. 
	 */
	public String toString() {
		return "EdgeObject{}";
	}

	/**
	 * The segment always spans the y range of the line, lower value first, whichever end was given
	 * first.
	 */
	RoutingSegment createSegment(boolean horizontal, double position) {
		return new RoutingSegment(
				horizontal, position, 
				Math.min(y1, y2), Math.max(y1, y2), this);
	}

	/**
     * Gets the cost of a grid line at <code>x</code> between <code>y1</code> and <code>y2</code>
     * crossing the line between (x1, y1) and (x2, y2).
     */
	double crossingWeight(Edge edge, double x, double y1, double y2, RoutingContext gsc) {
		// shortcut
		if (y2 < this.y1 && y2 < this.y2) {
			return 0;
		}

		if (y1 > this.y1 && y1 > this.y2) {
			return 0;
		}

		// cost for crossing a sloped segment
		double crossingCost = gsc.getEdgeCrossingCost();

		// A vertical line is charged the overlap cost, not the crossing cost, when the y ranges
		// overlap.
		if (this.x2 == this.x1) {
			// straight line
			double w = gsc.getEdgeOverlapCost();

			if (this.y2 > this.y1) {
				// bottom-up
				if (y1 <= this.y2 && y2 >= this.y1) {
					return w;
				}
				return 0;
			} 

			// top-down
			if (y1 <= this.y1 && y2 >= this.y2) {
				return w;
			}

			return 0;

		} 

		// slope of this segment
		double m = (this.y2 - this.y1) / (this.x2 - this.x1);

		// Example: the line runs from (0, 0) to (10, 20), so m = 2; at x = 5 it is at y = 10,
		// which is a crossing for a grid span from 8 to 12.
		double intersectingVal = this.y1 + m * (x - this.x1);

		if (intersectingVal <= y2 && intersectingVal >= y1) {
			return crossingCost;
		}
		return 0;

	}
}
