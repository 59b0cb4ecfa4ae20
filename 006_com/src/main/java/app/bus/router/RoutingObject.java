package app.bus.router;

import app.linked.Edge;

/**
 * Root class for shapes that a routing grid line may cross.
 */
abstract class RoutingObject {
	/**
	 * Subclasses here never set or read this field.
	 */
	int kind;

	/**
	 * Gets the cost of crossing a given grid line with this RoutingObject.
	 *
	 * @param edge the edge to check
	 * @param x1 x position of the grid line
	 * @param lineY1 y start position of the grid line
	 * @param lineY2 y end position of the grid line
	 * @param gsc the cost configuration
	 * @return the weight for a crossing
	 */
	abstract double crossingWeight(Edge edge, double x1, double lineY1,
								   double lineY2, RoutingContext gsc);

	/**
	 * Creates a segment out of this RoutingObject using the given
	 * parameters.
	 *
	 * @param horizontal the orientation flag passed to the segment
	 * @param position the position passed to the segment
	 *
	 * @return the RoutingSegment that covers this object
	 */
	abstract RoutingSegment createSegment(boolean horizontal, double position);
}
