/*
 * Computes Euclidean distances between points, segments, axis-aligned boxes and rotated outlines,
 * returning 0.0 wherever they overlap. An outline whose direction is exactly one of the four unit
 * axis vectors is turned into a Box2 by axisAlignedBounds and handled by the box routines. Any
 * other outline is compared edge by edge through its corner points. The segment-based cases all
 * end in segmentPointDistance.
 */
package app.layout;

import app.geom.Box2;
import app.geom.LineSegment;
import app.geom.Outline;
import app.geom.Point2;

/** utility methods for distance computations */
final class GeometryDistance
{
    /**
     * Tolerance passed to the Outline intersection and containment tests.
     */
    private static final double EPSILON = 0.001;
    
    private GeometryDistance() {}
    
    /**
     * Uses exact floating-point comparison, so a direction such as (0.0, -0.9999) counts as
     * rotated and takes the corner-point path.
     */
    private static boolean isAxisAligned(Outline ol)
    {
        return (ol.getDx() == 0.0 && ol.getDy() == -1.0) || (ol.getDx() == 0.0 && ol.getDy() == 1.0) || 
                (ol.getDx() == -1.0 && ol.getDy() == 0.0) || (ol.getDx() == 1.0 && ol.getDy() == 0.0);
    }
    
    /**
     * Example: direction (0,-1) at (10,20) with width 4 and height 3 gives the box (10, 17, 4, 3);
     * for a horizontal direction width and height are swapped. Returns null for any other
     * direction, so callers test isAxisAligned first.
     */
    private static Box2 axisAlignedBounds(Outline ol)
    {
        double x, y, w, h;
        if (ol.getDx() == 0.0 && ol.getDy() == -1.0)
        {
            x = ol.getX();
            y = ol.getY() - ol.getHeight();
            w = ol.getWidth();
            h = ol.getHeight();
        }
        else if (ol.getDx() == 0.0 && ol.getDy() == 1.0)
        {
            x = ol.getX() - ol.getWidth();
            y = ol.getY();
            w = ol.getWidth();
            h = ol.getHeight();
        }
        else if (ol.getDx() == 1.0 && ol.getDy() == 0.0)
        {
            x = ol.getX();
            y = ol.getY();
            w = ol.getHeight();
            h = ol.getWidth();
        }
        else if (ol.getDx() == -1.0 && ol.getDy() == 0.0)
        {
            x = ol.getX() - ol.getWidth();
            y = ol.getY() - ol.getHeight();
            w = ol.getHeight();
            h = ol.getWidth();
        }
        else
            return null;
        
        return new Box2(x, y, w, h);
    }
    
    /** 
     * distance between a rectangle and an outline.
     */
    static double distance(final Box2 rect, final Outline outline)
    {
        // An outline overlapping the rectangle within EPSILON gives 0.0; otherwise the result is
        // the smallest distance between the outline's edges and the rectangle's sides.
        if (isAxisAligned(outline))
            return rectDistance(rect, axisAlignedBounds(outline));
        else if (Outline.intersects(outline, rect, EPSILON))
            return 0.0;
        else
            return rectToPolygon(rect, Outline.cornerPoints(outline));
    }
    
    static double rectDistance(Box2 a, Box2 b)
    {
        if (Box2.intersects(a, b))
            return 0.0;
        
        // hor false gives the vertical gap and true the horizontal one; only the sum of their
        // squares is used, so the pairing does not change the result. Example: gaps 3 and 4 give
        // 5.
        final double dx = axisGap(a, b, false);
        final double dy = axisGap(a, b, true);
        return Math.sqrt(dx*dx + dy*dy);
    }
    
    private static double axisGap(Box2 a, Box2 b, boolean hor)
    {
        final double a0 = (hor ? a.getOriginX() : a.getOriginY());
        final double a1 = (hor ? a.getOriginX() + a.getWidth() : a.getOriginY() + a.getHeight());
        final double b0 = (hor ? b.getOriginX() : b.getOriginY());
        final double b1 = (hor ? b.getOriginX() + b.getWidth() : b.getOriginY() + b.getHeight());
        return intervalGap(a0, a1, b0, b1);
    }
    
    /**
     * Signed gap: negative when b lies wholly before a, positive when it lies after, 0 on overlap
     * or touching. Example: a=[5,8], b=[1,3] gives 3-5 = -2; squaring in rectDistance drops the
     * sign.
     */
    private static double intervalGap(double a0, double a1, double b0, double b1)
    {
        if (b1 < a0)
            return b1 - a0;
        else if (a1 < b0)
            return b0 - a1;
        else
            return 0.0;
    }
    
    /**
     * Segments that do not cross are closest at an endpoint of one of them, so four
     * endpoint-to-segment distances are enough.
     */
    static double segmentDistance(LineSegment s1, LineSegment s2)
    {
        final Point2 isx = LineSegment.intersection(s1, s2);
        
        if (isx != null)
            return 0.0;

        return Math.min(Math.min(Math.min(segmentPointDistance(s1, s2.start()), segmentPointDistance(s1, s2.end())),
                segmentPointDistance(s2, s1.start())), segmentPointDistance(s2, s1.end()));
    }
    
    /**
     * Minimum distance between the sides of the rectangle and the edges of the polygon.
     */
    private static double rectToPolygon(Box2 rect, Point2[] polygon)
    {
        double minDist = Double.MAX_VALUE;
        final Point2 V1 = rect.getOrigin();
        final Point2 V = new Point2(V1.x, V1.y + rect.getHeight());
        final Point2 V2 = new Point2(V.x + rect.getWidth(), V.y);
        final Point2 V3 = new Point2(V2.x, V1.y);
        
        // Left, right, bottom and top sides, built from the origin plus width and height; each
        // polygon edge is tested against all four.
        LineSegment[] rectSides = new LineSegment[] {
                new LineSegment(V1, V), new LineSegment(V3, V2),
                new LineSegment(V1, V3), new LineSegment(V, V2)
        };
        
        for (int i = 0; i < polygon.length; i++)
        {
            // The modulo wraps the last corner back to the first, closing the polygon.
            final LineSegment seg = new LineSegment(polygon[i], polygon[(i+1) % polygon.length]);
            for (int j = 0; j < rectSides.length; j++)
            {
                minDist = Math.min(minDist, GeometryDistance.segmentDistance(seg, rectSides[j]));
            }
        }
        
        return minDist;
    }
    
    static double polygonPointDistance(Outline ol, Point2 pt)
    {
        // A rotated outline containing the point within EPSILON gives 0.0; otherwise the result is
        // the nearest of its closed edges.
        if (isAxisAligned(ol))
            return rectPointDistance(axisAlignedBounds(ol), pt);
        else if (Outline.containsPoint(ol, pt, EPSILON))
            return 0.0;
        
        final Point2[] pts = Outline.cornerPoints(ol);
        double minDist = Double.MAX_VALUE;
        for (int i = 0; i < pts.length; i++)
            minDist = Math.min(minDist, segmentPointDistance(new LineSegment(pts[i], pts[(i+1) % pts.length]), pt));
        
        return minDist;
    }

    private static double rectPointDistance(Box2 rect, Point2 pt)
    {
        // A contained point gives 0.0; otherwise the result is the nearest of the four sides,
        // built the same way as in rectToPolygon.
        if (rect.containsPoint(pt))
            return 0.0;
        
        double d = Double.MAX_VALUE;
        final Point2 V1 = rect.getOrigin();
        final Point2 V = new Point2(V1.x, V1.y + rect.getHeight());
        final Point2 V2 = new Point2(V.x + rect.getWidth(), V.y);
        final Point2 V3 = new Point2(V2.x, V1.y);
        
        d = Math.min(d, segmentPointDistance(new LineSegment(V1, V), pt));
        d = Math.min(d, segmentPointDistance(new LineSegment(V3, V2), pt));
        d = Math.min(d, segmentPointDistance(new LineSegment(V1, V3), pt));
        d = Math.min(d, segmentPointDistance(new LineSegment(V, V2), pt));
        
        return d;
    }
    
    static double segmentPointDistance(LineSegment seg, Point2 pt)
    {
        final double x1 = seg.start().x;
        final double x2 = seg.end().x;
        final double y1 = seg.start().y;
        final double y2 = seg.end().y;

        final double px = pt.getX();
        final double py = pt.getY();
        
        final double dx = x2 - x1;
        final double dy = y2 - y1;
        double rx = px - x1;
        double ry = py - y1;
        double projLenSq = 0.0;
        // If the point projects at or before the start, r stays the start-to-point vector and
        // projLenSq stays 0, so the result is the distance to the start; a zero-length segment
        // also takes this path.
        if (rx * dx + ry * dy > 0.0)
        {
            // measure from the end point instead of the start point
            rx = dx - rx;
            // r now runs from the point to the end; a non-positive dot means the point lies past
            // the end and the distance to the end is used, otherwise the squared projection is
            // removed to leave the perpendicular distance.
            ry = dy - ry;
            final double dot = rx * dx + ry * dy;
            if (dot <= 0.0)
                projLenSq = 0.0;
            else
                projLenSq = dot * dot / (dx * dx + dy * dy);
        }
        
        // Example: segment (0,0)-(4,0) and point (1,3): r becomes (3,-3), dot 12, projLenSq 144/16
        // = 9, distSq 18-9 = 9, distance 3.
        final double distSq = rx * rx + ry * ry - projLenSq;
        // Rounding can make the subtraction slightly negative, so it is clamped before the square
        // root.
        if (distSq < 0.0)
            return 0.0;
        return Math.sqrt(distSq);
    }
}
