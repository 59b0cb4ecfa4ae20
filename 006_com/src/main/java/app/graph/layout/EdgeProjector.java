package app.graph.layout;

import app.geom.LineSegment;
import app.geom.Point2;
import app.layout.LayoutGraph;
import app.linked.Edge;

/**
 * Maps an edge to a segment by adding fixed offsets to its source and
 * target points.
 */
class EdgeProjector {
	private Edge edge;
	private Point2 startPoint;
	private Point2 endPoint;

	EdgeProjector(Edge edge, Point2 startPoint, Point2 endPoint) {
		this.edge = edge;
		this.startPoint = startPoint;
		this.endPoint = endPoint;
	}

	LineSegment project(LayoutGraph graph) {
		Point2 u = graph.positionOf(edge.source());
		Point2 v = graph.positionOf(edge.target());
		// The stored points are offsets added to the current source and target positions, so the
		// segment follows the nodes when they move.
		return new LineSegment(Point2.translate(u,startPoint), Point2.translate(v,endPoint));
	}
}
