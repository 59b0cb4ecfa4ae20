/*
 * Converts between Point2/LineSegment values and the vectors and edges of a GeometryFactory
 * target. toSpace builds a target point from a Point2's x and y, and combine turns a segment into
 * an edge by passing both endpoints through toSpace. toPoint and mapEdge go the other way: each
 * coordinate of a homogeneous vector is divided by w.
 */
package geom.index;

import geom.LineSegment;
import geom.Point2;
import geom.kernel.Edge;
import geom.kernel.GeometryFactory;
import geom.kernel.Space;
import geom.kernel.Transform;
import geom.kernel.Vector;

public class DefaultConverter implements Converter {

    private Transform source;
    private GeometryFactory target;

    public DefaultConverter( GeometryFactory target) {
        // With no source given, the shared Transform instance is used.
        this( Transform.getInstance(), target);
    }

    public DefaultConverter( Transform source, GeometryFactory target) {
        this.source = source;
        this.target = target;
    }

    public Space getSource() {
        return this.source;
    }

    public Space getTarget() {
        return this.target;
    }

    public Object toSpace(final Object point) {
        Point2 p = (Point2) point;

        return this.target.pointFromDoubles(p.getX(), p.getY());
    }

    public Object toPoint(final Object spacePoint) {
        Vector v = (Vector) spacePoint;

        // Dehomogenizes the vector: for x=6, y=4, w=2 the result is the point (3, 2).
        return new Point2( (v.getX() / v.getW() ),
                                (v.getY() / v.getW()) );
    }

    public Object combine(final Object lseg) {
        LineSegment ls = (LineSegment) lseg;
        // The casts to Vector assume that toSpace yields Vector objects for the target factory.
        return this.target.edgeBetween( (Vector) toSpace( ls.getStart() ),
                           (Vector) toSpace( ls.getEnd() ) );
    }

    public Object mapEdge(final Object spaceEdge) {
        Edge e = (Edge) spaceEdge;

        return new LineSegment( (Point2) toPoint( e.getStart() ),
                                  (Point2) toPoint( e.getEnd() ) );
    }
}
