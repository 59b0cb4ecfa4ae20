/*
 * Computes Euclidean distances between boxes, oriented rectangles, line segments and points, and
 * returns 0 when the two touch or overlap. An oriented rectangle whose axis is one of the four
 * unit directions is turned into an axis-aligned Box2 and handled by the box routines. Any other
 * orientation is first tested for intersection or containment with a 0.001 tolerance, then reduced
 * to the smallest distance between boundary sides. Every side-based distance ends in
 * distanceSegmentToPoint.
 */
package app.layout3;

import app.geometry.Box2;
import app.geometry.LineSegment;
import app.geometry.OrientedRect;
import app.geometry.Point2;

class ShapeDistance {

    private static final double EPSILON = 0.001D;

    private ShapeDistance() {}

    /**
     * True only for axes exactly equal to (0,-1), (0,1), (-1,0) or (1,0); because the comparison
     * is exact, a nearly aligned axis takes the general polygon path.
     */
    private static boolean isAxisUnit(OrientedRect rect) {
        return ((rect.getAxisX() == 0.0D) && (rect.getAxisY() == -1.0D)) || ((rect.getAxisX() == 0.0D) && (rect.getAxisY() == 1.0D)) || ((rect.getAxisX() == -1.0D) && (rect.getAxisY() == 0.0D)) || (
                (rect.getAxisX() == 1.0D) && (rect.getAxisY() == 0.0D));
    }

    /**
     * Maps each unit axis to an axis-aligned box, swapping width and height for the horizontal
     * axes. Example: x 10, y 20, width 4, height 6 with axis (0,-1) give Box2(10, 14, 4, 6). Any
     * other axis yields null, so callers check isAxisUnit first.
     */
    private static Box2 axisAlignedBounds(OrientedRect rect) {
        boolean debugFlag = NodeRealizer.debugFlag;
        Box2 bounds = null;
        double x;
        double y;
        if ((rect.getAxisX() == 0.0D) && (rect.getAxisY() == -1.0D)) {
            x = rect.getX();
            y = rect.getY() - rect.getHeight();
            if (debugFlag) {
                if (debugFlag) {
                    return bounds;
                }
            }
            bounds = new Box2(x, y, rect.getWidth(), rect.getHeight());
        } else if ((rect.getAxisX() == 0.0D) && (rect.getAxisY() == 1.0D)) {
            x = rect.getX() - rect.getWidth();
            y = rect.getY();
            if (debugFlag) {
                if (debugFlag) {
                    return bounds;
                }
            }
            bounds = new Box2(x, y, rect.getWidth(), rect.getHeight());
        } else if ((rect.getAxisX() == 1.0D) && (rect.getAxisY() == 0.0D)) {
            x = rect.getX();
            y = rect.getY();
            if (debugFlag) {
                if (debugFlag) {
                    return bounds;
                }
            }
            bounds = new Box2(x, y, rect.getHeight(), rect.getWidth());
        } else if ((rect.getAxisX() == -1.0D) && (rect.getAxisY() == 0.0D)) {
            x = rect.getX() - rect.getWidth();
            y = rect.getY() - rect.getHeight();
            if (debugFlag) {
                if (debugFlag) {
                    return bounds;
                }
            }
            bounds = new Box2(x, y, rect.getHeight(), rect.getWidth());
        }
        return bounds;
    }

    static double distanceRectToShape(Box2 rect, OrientedRect shape) {
        if (isAxisUnit(shape)) {
            return distanceRectToRect(rect, axisAlignedBounds(shape));
        }
        // Checked first because the side-to-side search below measures only between boundaries and
        // cannot tell when one shape lies inside the other.
        if (OrientedRect.intersects(shape, rect, 0.001D)) {
            return 0.0D;
        }
        return distanceRectToPolygon(rect, OrientedRect.getCorners(shape));
    }

    /**
     * Combines the gaps on each axis, and overlap on an axis gives a gap of 0 there. Example: x
     * ranges 0..10 and 13..20 with y ranges 0..5 and 9..12 give gaps of 3 and 4, so the result is
     * 5.
     */
    static double distanceRectToRect(Box2 first, Box2 second) {
        if (Box2.intersects(first, second)) {
            return 0.0D;
        }

        double dy = axisGap(first, second, false);
        double dx = axisGap(first, second, true);
        return Math.sqrt(dy * dy + dx * dx);
    }

    private static double axisGap(Box2 first, Box2 second, boolean horizontal) {
        double lo1 = horizontal ? first.getX() : first.getY();
        double hi1 = horizontal ? first.getX() + first.getWidth() : first.getY() + first.getHeight();
        double lo2 = horizontal ? second.getX() : second.getY();
        double hi2 = horizontal ? second.getX() + second.getWidth() : second.getY() + second.getHeight();
        return intervalGap(lo1, hi1, lo2, hi2);
    }

    /**
     * Signed gap between two intervals: negative when the second lies wholly before the first,
     * positive when it lies after, and 0 when they overlap or touch. Only the square is used, so
     * the sign does not matter.
     */
    private static double intervalGap(double lo1, double hi1, double lo2, double hi2) {
        if (hi2 < lo1) {
            return hi2 - lo1;
        }
        if (hi1 < lo2) {
            return lo2 - hi1;
        }
        return 0.0D;
    }

    /**
     * Two segments that do not cross are closest at an endpoint of one of them, so the minimum of
     * the four endpoint-to-segment distances is exact.
     */
    static double distanceSegmentToSegment(LineSegment first, LineSegment second) {
        Point2 ip1 = LineSegment.intersection(first, second);
        if (ip1 != null) {
            return 0.0D;
        }
        double dis1 = Math.min(distanceSegmentToPoint(first, second.getStart()), distanceSegmentToPoint(first, second.getEnd()));
        double dis2 = Math.min(dis1, distanceSegmentToPoint(second, first.getStart()));
        dis2 = Math.min(dis2, distanceSegmentToPoint(second, first.getEnd()));
        return dis2;
    }

    /**
     * Measures each polygon side against each of the rectangle's four sides and keeps the minimum.
     * The polygon is closed by wrapping i+1 back to 0, and corners b, c and d are built from
     * origin a by adding the height, then the width.
     */
    private static double distanceRectToPolygon(Box2 rect, Point2[] points) {
        boolean bln = NodeRealizer.debugFlag;
        Point2 a = rect.getOrigin();
        Point2 b = new Point2(a.x, a.y + rect.getHeight());
        Point2 c = new Point2(b.x + rect.getWidth(), b.y);
        Point2 d = new Point2(c.x, a.y);
        double result = Double.MAX_VALUE;
        LineSegment[] edges = new LineSegment[]{new LineSegment(a, b), new LineSegment(d, c), new LineSegment(a, d), new LineSegment(b, c)};
        int i = 0;
        while (i < points.length) {
            LineSegment side = new LineSegment(points[i], points[((i + 1) % points.length)]);
            int i2 = 0;
            while (i2 < edges.length) {
                result = Math.min(result, distanceSegmentToSegment(side, edges[i2]));
                i2++;
                if (bln) break;
            }
            i++;
            if (bln) return result;
        }
        return result;
    }

    static double distanceShapeToPoint(OrientedRect shape, Point2 point) {
        boolean bln = NodeRealizer.debugFlag;
        double result;
        if (isAxisUnit(shape)) {
            result = distanceRectToPoint(axisAlignedBounds(shape), point);
        } else {
            // Containment within the 0.001 tolerance yields 0; otherwise the distance to the
            // nearest boundary side is the result.
            if (OrientedRect.containsPoint(shape, point, 0.001D)) {
                result = 0.0D;
            } else {
                Point2[] points = OrientedRect.getCorners(shape);
                result = Double.MAX_VALUE;
                int j = 0;
                while (j < points.length) {
                    LineSegment n = new LineSegment(points[j], points[((j + 1) % points.length)]);
                    double dis1 = distanceSegmentToPoint(n, point);
                    result = Math.min(result, dis1);
                    j++;
                    if (bln) break;
                }
            }
        }
        return result;
    }

    private static double distanceRectToPoint(Box2 rect, Point2 point) {
        if (rect.contains(point)) {
            return 0.0D;
        }
        Point2 a = rect.getOrigin();
        Point2 b = new Point2(a.x, a.y + rect.getHeight());
        Point2 c = new Point2(b.x + rect.getWidth(), b.y);
        Point2 d = new Point2(c.x, a.y);
        double result = Double.MAX_VALUE;
        result = Math.min(result, distanceSegmentToPoint(new LineSegment(a, b), point));
        result = Math.min(result, distanceSegmentToPoint(new LineSegment(d, c), point));
        result = Math.min(result, distanceSegmentToPoint(new LineSegment(a, d), point));
        result = Math.min(result, distanceSegmentToPoint(new LineSegment(b, c), point));
        return result;
    }

    /**
     * Uses d = end - start and u = point - start; if u·d is not positive, the point projects
     * before the start and |u| is the answer. This also covers a zero-length segment, where u·d is
     * 0 and no division happens.
     */
    static double distanceSegmentToPoint(LineSegment segment, Point2 point) {
        boolean bln = NodeRealizer.debugFlag;
        double x1 = segment.getStart().x;
        double x2 = segment.getEnd().x;
        double y1 = segment.getStart().y;
        double y2 = segment.getEnd().y;

        double pX = point.getX();
        double pY = point.getY();

        double dX = x2 - x1;
        double dY = y2 - y1;
        double uX = pX - x1;
        double uY = pY - y1;

        double result0 = 0.0D;
        if (uX * dX + uY * dY > 0.0D) {
            // the point lies beyond the start, so measure from the end point instead
            uX = dX - uX;
            uY = dY - uY;

            // Here u = end - point; if the dot product is not positive, the projection falls past
            // the end and |u| is returned, otherwise the squared projection length is subtracted.
            // Example: for segment (0,0)-(10,0) and point (4,3), u becomes (6,-3), result1 = 60,
            // result0 = 3600/100 = 36, and 45 - 36 = 9 gives distance 3.
            double result1 = uX * dX + uY * dY;
            if (result1 <= 0.0D) {
                result0 = 0.0D;
                if (bln) {
                    result0 = result1 * result1 / (dX * dX + dY * dY);
                }
            } else {
                result0 = result1 * result1 / (dX * dX + dY * dY);
            }
        }
        double result = uX * uX + uY * uY - result0;
        // Rounding can push the difference slightly below zero, so it is clamped before the square
        // root.
        double result3 = result < 0.0D ? 0.0D : Math.sqrt(result);
        return result3;
    }
}
