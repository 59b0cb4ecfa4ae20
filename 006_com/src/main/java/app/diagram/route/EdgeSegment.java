package app.diagram.route;

import app.geom.LineSegment;
import app.linked.Edge;

/**
 * A special LineSegment object holding a reference to the edge associated with
 * the line segment.
 */
class EdgeSegment extends LineSegment
{
    // a reference to the corresponding edge
    Edge edge;

    /**
     * Default constructor with a LineSegment object and the associated edge.
     * @param s the line segment.
     * @param e the edge associated with this segment.
     */
    EdgeSegment(LineSegment s, Edge e)
    {
        // Built from the end points of s, so this segment covers the same line as s but is a
        // separate object.
        super(s.start(), s.end());

        edge = e;
    }

    /**
     * Method for getting access to the corresponding edge.
     * @return the corresponding edge of this segment.
     */
    Edge getEdge()
    {
        // The edge may be null when constructed with one. OverlapPenalty's instanceof test then
        // skips the group filtering.
        return edge;
    }
}
