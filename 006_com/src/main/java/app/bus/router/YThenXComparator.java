/*
 * Orders rectangles row by row: by top y, then by left x. buildGridRegions sorts regions with it
 * so each row runs left to right, and a cell whose right edge meets the next cell's left edge at
 * equal y merges into it in one pass.
 */
package app.bus.router;

import graph.transform.ArrayUtil;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;

/****************************************************
 *
 * Comperators
 *
 * ***************************************************
 */
class YThenXComparator implements Comparator {
    private final OrthogonalEdgeLayouter OrthogonalEdgeLayouter;

    YThenXComparator(OrthogonalEdgeLayouter OrthogonalEdgeLayouter) {
        this.OrthogonalEdgeLayouter = OrthogonalEdgeLayouter;
    }

    public int compare(Object o1, Object o2) {
        Rectangle2D.Double r1 = (Rectangle2D.Double) o1;
        Rectangle2D.Double r2 = (Rectangle2D.Double) o2;
        int result = ArrayUtil.compare(r1.y, r2.y);
        if (result != 0)
            return result;
        return ArrayUtil.compare(r1.x, r2.x);
    }
}
