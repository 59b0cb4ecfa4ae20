/*
 * Static helpers for axis-aligned boxes stored as x, y, width and height. union builds the
 * smallest box that covers two boxes, and distance gives the straight-line gap between them from
 * the per-axis gaps that axisGap and gapBetween work out.
 */
package app.graph.layout;

import app.geom.Box2;

class BoundsUtil {

    static Box2 union(Box2 b1, Box2 b2) {
        // A null box is ignored and the other box is returned unchanged; if both are null the
        // result is null.
        if (b1 == null || b2 == null)
            return b1 == null ? b2 : b1;
        double minX = Math.min(b1.getX(), b2.getX());
        double maxX = Math.max(b1.getX() + b1.getWidth(), b2.getX() + b2.getWidth());
        double minY = Math.min(b1.getY(), b2.getY());
        double maxY = Math.max(b1.getY() + b1.getHeight(), b2.getY() + b2.getHeight());
        return new Box2(minX, minY, maxX - minX, maxY - minY);
    }

    static double distance(Box2 b1, Box2 b2) {
        if (Box2.intersects(b1, b2))
            return 0.0D;
        double hDist = axisGap(b1, b2, false);
        double wDist = axisGap(b1, b2, true);
        return Math.sqrt(wDist * wDist + hDist * hDist);
    }

    private static double axisGap(Box2 b1, Box2 b2, boolean horizontal) {
        double min1 = horizontal ? b1.getX() : b1.getY();
        double max1 = horizontal ? b1.getX() + b1.getWidth() : b1.getY() + b1.getHeight();
        double min2 = horizontal ? b2.getX() : b2.getY();
        double max2 = horizontal ? b2.getX() + b2.getWidth() : b2.getY() + b2.getHeight();
        return gapBetween(min1, max1, min2, max2);
    }

    /**
     * Returns zero when the intervals touch or overlap, otherwise the gap. The gap is negative
     * when the second interval lies before the first, and distance squares the sign away; for
     * example, [0,10] and [15,20] give 5.
     */
    private static double gapBetween(double min1, double max1, double min2, double max2) {
        if (max2 < min1)
            return max2 - min1;
        if (max1 < min2)
            return min2 - max1;
        return 0.0D;
    }
}
