/*
 * Stores a closed ring of points with one kernel edge per consecutive pair, plus extreme points
 * picked with the kernel's comparators, and classifies query points against the ring. The
 * constructor first measures the ring's orientation; unless asked to keep it, a ring with the
 * opposite orientation is stored reversed and recorded as SAME. regionOf rejects points beyond the
 * extremes, reports points lying on an edge, and otherwise counts crossings. sideOf maps that
 * result to -1, 0 or 1 depending on the stored orientation.
 */
package geom.kernel;

import java.util.ArrayList;
import java.util.Comparator;

public class RingRegion {

    public static final int INSIDE = 0, OUTSIDE = 1;
    /**
     * These codes, together with INSIDE and OUTSIDE, are the values regionOf returns; their values
     * are distinct, which sideOf's switch needs.
     */
    public static final int SAME = 0, OPPOSITE = 1, UNDEFINED = 2;

    protected GeometryKernel kernel;

    private Object[] points;
    private Object[] edges;

    private Object minX, maxX, minY, maxY;

    /**
     * Holds SAME or OPPOSITE; it is OPPOSITE only when the constructor kept an opposite ring's own
     * orientation.
     */
    int orientation;

    public RingRegion(final Object[] points, boolean syncOrientation, GeometryKernel kernel) {
        // Must be assigned before orientationOf runs, since that method reads the kernel's
        // comparator.
        this.kernel = kernel;
        int n, k;
        // orientationOf reads points[0], so an empty array fails here with
        // ArrayIndexOutOfBoundsException.
        int ringOrientation = orientationOf(points);
        /* the ring is stored reversed only when its own orientation is not kept and is opposite */
        int delta = (syncOrientation || ringOrientation == SAME) ? 0 : 1;

        this.orientation = (syncOrientation ? ringOrientation : SAME);

        n = points.length;
        this.points = new Object[n];
        this.edges = new Object[n];

        Comparator xc = this.kernel.yOrder();
        Comparator yc = this.kernel.alternateOrder();

        this.minX = points[0];
        this.maxX = points[0];
        this.minY = points[0];
        this.maxY = points[0];

        for (k = 0; k < n; k++) {
            Object p = points[k];

            // Reversed storage puts input k at slot n-k-1 and joins it to its predecessor, so
            // stored edge i still runs from stored point i to stored point i+1. For n=3, input 0
            // goes to slot 2 with an edge to input 2, which sits in slot 0.
            if (delta != 0) {
                this.points[n - k - 1] = p;
                this.edges[n - k - 1] = this.kernel.edgeBetween(p, points[ (k-1+n) % n] );
            } else {
                this.points[k] = p;
                // Forward storage joins point k to point k+1, wrapping from the last point back to
                // the first.
                this.edges[k] = this.kernel.edgeBetween(p, points[ (k+1) % n] );
            }

            // Strict comparisons mean that on ties the earlier point stays the extreme.
            if (xc.compare(p, this.minX) < 0) this.minX = p;
            if (xc.compare(p, this.maxX) > 0) this.maxX = p;
            if (yc.compare(p, this.minY) < 0) this.minY = p;
            if (yc.compare(p, this.maxY) > 0) this.maxY = p;
        }
    }

    public int regionOf(final Object point) {
        Comparator xc = this.kernel.xOrder();

        int c1 = xc.compare(point, this.minX);
        int c2 = xc.compare(point, this.maxX);
        int c3 = xc.compare(point, this.minY);
        int c4 = xc.compare(point, this.maxY);

        // A point beyond any recorded extreme returns UNDEFINED at once, without testing edges.
        if (c1 < 0 || c2 > 0 || c3 < 0 || c4 > 0) return UNDEFINED;

        int i;
        // Any edge that contains the point ends the search with INSIDE, before crossings are
        // counted.
        for (i = 0; i < this.edges.length; i++) {
            if (this.kernel.onSegment(this.edges[i], point)) return INSIDE;
        }

        Comparator rcmp = this.kernel.yOrder();
        int hits = 0;
        for (i = 0; i < this.edges.length; i++) {
            Object seg = this.edges[i];
            Object p1 = this.kernel.startOf(seg);
            Object p2 = this.kernel.endOf(seg);
            int cmp = rcmp.compare(p1, p2);

            // Edges whose ends compare equal under yOrder are skipped. Each remaining edge is put
            // in ascending order, so the range test works the same for both directions.
            if (cmp == 0) continue;
            if (cmp > 0) { Object p = p1;  p1 = p2;  p2 = p; }
            // The half-open range (p1 inclusive, p2 exclusive) counts a vertex shared by two edges
            // once; only edges for which the point has negative orientation add a hit.
            if (rcmp.compare(p1, point) <= 0 &&
                rcmp.compare(point, p2) < 0 &&
                this.kernel.orientation(p1, p2, point) < 0) {
                hits++;
            }
        }
        // Odd counts such as 1 or 3 give OUTSIDE; even counts, including 0, give UNDEFINED.
        return (hits % 2 == 0) ? UNDEFINED : OUTSIDE;
    }

    public int sideOf(final Object point) {
        // INSIDE maps to 0. With SAME orientation, OUTSIDE gives 1 and UNDEFINED gives -1, and the
        // signs swap for OPPOSITE.
        int ret = regionOf(point);
        int result = 0;

        switch (ret) {
        case (INSIDE):
            result = 0;
            break;

        case (OUTSIDE):
            result = (this.orientation == SAME) ? 1 : -1;
            break;

        case (UNDEFINED):
            result = (this.orientation == SAME) ? -1 : 1;
            break;

        default:
            throw new RuntimeException( new StringBuffer().append("Illegal return value of regionOf: ").append(ret).toString() );
        }
        return result;
    }

    /**
     * Collects every non-null result of intersecting the line with each edge, in edge order. No
     * duplicates are removed, so an intersection at a shared vertex may appear twice.
     */
    public Object[] intersections(final Object line) {
        int i;
        ArrayList ret = new ArrayList();
        for (i = 0; i < this.edges.length; i++) {
            Object o = this.kernel.intersectWith(line, this.edges[i]);
            if (o != null) ret.add(o);
        }
        return ret.toArray();
    }

    public int getOrientation() {
        return this.orientation;
    }

    /**
     * Finds the first point that is smallest under xOrder, then tests the turn from its
     * predecessor through that corner.
     */
    protected int orientationOf(final Object[] points) {
        int n = points.length, k;
        Object ne = points[0];
        int pos = 0;
        Comparator xc = this.kernel.xOrder();

        // Strict less-than keeps the earliest of several equal minima.
        for (k = 1; k < n; k++) {
            Object corner = points[k];
            if (xc.compare(corner, ne) < 0) {
                ne = corner;
                pos = k;
            }
        }

        /* the turn at the extreme corner decides, skipping collinear successors */
        Object out = (pos > 0) ? points[pos-1] : points[points.length-1];
        int dn;
        Object che;
        // The scan starts at the corner itself and advances while the turn is 0. It stops at the
        // predecessor at the latest, so it ends within n steps.
        do {
            che = points[pos++ % n];
            dn = this.kernel.orientation(out, ne, che);
        } while (dn == 0 && che != out);
        // A non-negative turn, including a collinear result, counts as SAME.
        return (dn >= 0) ? SAME : OPPOSITE;
    }

}
