/*
 * Finds the border of an edge's end node that the edge's end segment crosses and returns it as a
 * side code. The node box is widened by 2 on every side before testing. assignSidesAlong stores
 * one code per edge end into two edge maps.
 */
package app.layout;

import app.geom.Angles;
import app.geom.LineSegment;
import app.geom.Point2;
import app.geom.Polyline;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeMap;
import app.linked.Node3;

public class PortSideAssigner {
    public BooleanData computeSide(Diagram diagram, Edge edge, boolean atSource, boolean flipped) {
        Node3 endpoint = atSource
                ? edge.source()
                : edge.target();
        // node bounds, enlarged by 2 on every side
        double l = diagram.xOf(endpoint) - 2;
        double t = diagram.yOf(endpoint) - 2;
        double r = l + diagram.widthOf(endpoint) + 4;
        double b = t + diagram.heightOf(endpoint) + 4;
        LineSegment segment;
        Polyline path = diagram.pathOf(edge);
        if (atSource) {
            segment = path.segment(0);
        } else {
            // The target end uses the segment at index path.size() - 2, while the source end uses
            // the first segment.
            segment = path.segment(path.size() - 2);
        }
        Point2 p1 = segment.start();
        Point2 p2 = segment.end();
        // the side is given by the border that the end segment crosses
        if (Angles.segmentsIntersect(l, t, l, b, p1.x, p1.y, p2.x, p2.y)) {
            return BooleanData.create((byte) 8, flipped);
        } else if (Angles.segmentsIntersect(l, t, r, t, p1.x, p1.y, p2.x, p2.y)) {
            return BooleanData.create((byte) 1, flipped);
        } else if (Angles.segmentsIntersect(r, b, l, b, p1.x, p1.y, p2.x, p2.y)) {
            return BooleanData.create((byte) 2, flipped);
        } else if (Angles.segmentsIntersect(r, b, r, t, p1.x, p1.y, p2.x, p2.y)) {
            return BooleanData.create((byte) 4, flipped);
        } else {
            return BooleanData.create((byte) 0, flipped);
        }
    }

    public void assignSides(Diagram diagram, EdgeMap emap1, EdgeMap emap2) {
        assignSidesAlong(diagram, diagram.edges(), emap1, false, emap2, false);
    }

    public void assignSidesAlong(Diagram diagram, EdgeCursor ec, EdgeMap emap1, boolean b1,
                                 EdgeMap emap2, boolean b2) {
        // The loop advances the caller's cursor itself, which leaves that cursor exhausted
        // afterwards; b1 sets flipped for source ends and b2 for target ends.
        while (ec.valid()) {
            Edge edge = ec.edge();
            emap1.set(edge, computeSide(diagram, edge, true, b1));
            emap2.set(edge, computeSide(diagram, edge, false, b2));
            ec.next();
        }
    }
}
