/*
 * Orders rectangles by left x, then by top y. buildGridRegions sorts with it so the cells of one
 * column sit consecutively from top to bottom, letting vertically touching cells of equal width
 * merge in one pass.
 */
package app.bus.router;

import graph.transform.ArrayUtil;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;

class XThenYComparator implements Comparator {
    private final OrthogonalEdgeLayouter OrthogonalEdgeLayouter;

    XThenYComparator(OrthogonalEdgeLayouter OrthogonalEdgeLayouter) {
        this.OrthogonalEdgeLayouter = OrthogonalEdgeLayouter;
    }

    public int compare(Object o1, Object o2) {
        Rectangle2D.Double r1 = (Rectangle2D.Double) o1;
        Rectangle2D.Double r2 = (Rectangle2D.Double) o2;
        int result = ArrayUtil.compare(r1.x, r2.x);
        if (result != 0)
            return result;
        return ArrayUtil.compare(r1.y, r2.y);
    }
}
