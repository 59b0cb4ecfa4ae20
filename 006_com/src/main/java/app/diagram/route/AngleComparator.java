package app.diagram.route;

import app.geom.DoublePair;
import app.geom.Point2;

import java.util.Comparator;

/*
 * Comparator that sorts points by their angle relative to a computed centroid.
 */

/**
 * Comparator that orders points by their angle relative to
 * the centroid computed from a point set.
 */
class AngleComparator implements Comparator {
    /**
     * Angles are measured from this fixed direction, so every comparison in one sort shares the
     * same reference.
     */
    private static final DoublePair referenceDirection = new DoublePair(0, -1);

    private Point2 centroid = null;

    AngleComparator(Point2[] vertices) {
        double x = 0;
        double y = 0;

        for (int i = 0; i < vertices.length; i++) {
            x += vertices[i].x;
            y += vertices[i].y;
        }

        // An empty array would make the centroid NaN; clipPolygon never sorts an empty array.
        x /= vertices.length;
        y /= vertices.length;

        centroid = new Point2(x, y);
    }

    public int compare(Object o1, Object o2) {
        DoublePair dp1 = new DoublePair(centroid,
                (Point2) o1);
        DoublePair dp2 = new DoublePair(centroid,
                (Point2) o2);

        double angle1 = DoublePair.angleBetween(referenceDirection,
                dp1);
        double angle2 = DoublePair.angleBetween(referenceDirection,
                dp2);

        // Equal angles compare as 0, and Arrays.sort on objects is stable, so such points keep
        // their collected order.
        if (angle1 < angle2)
            return -1;
        if (angle1 > angle2)
            return 1;

        return 0;
    }
}
