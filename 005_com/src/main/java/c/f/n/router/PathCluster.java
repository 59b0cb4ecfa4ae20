/*
 * Holds a list of route paths together with an extent span and builds one representative RoutePath
 * for them. build takes index, port and direction from the first path, merges the two limit spans
 * of every path into their overall minimum and maximum, and attaches the resulting route to this
 * cluster. The hash code is cached from identity whenever build or setRoute runs and is 0 before
 * either has.
 */
package c.f.n.router;

import lib.layout.Port;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PathCluster {
    private List paths;

    private Span extent;
    private RoutePath route;
    private int hash;

    public PathCluster(Span gate, List paths) {
        this.extent = gate;
        this.paths = paths;
    }

    public Span getExtent() {
        return extent;
    }

    void setExtent(Span extent) {
        this.extent = extent;
    }

    public List getPaths() {
        return paths;
    }

    public RoutePath getRoute() {
        return route;
    }

    void setRoute(RoutePath route) {
        this.route = route;
        hash = super.hashCode();
    }

    /**
     * Needs at least one path, since the first one is read by get(0). Paths without limit1 are
     * skipped for it; if none has one, or all merge to a single point, the route gets no first
     * limit. E.g. limit2 spans 2 to 5 and 4 to 9 merge into 2 to 9. The direction is kept only
     * when every path shares the first path's.
     */
    void build() {
        boolean doStep = RouteOptions.debug;
        final RoutePath firstPath = (RoutePath) paths.get(0);
        final int k = firstPath.getIndex();
        final Port port = firstPath.getPort();
        final byte direction = firstPath.getDirection();

        boolean corner = true;

        double min1 = Double.MAX_VALUE;
        double max1 = -Double.MAX_VALUE;
        double min2 = Double.MAX_VALUE;
        double max2 = -Double.MAX_VALUE;

        Iterator iterator = paths.iterator();
        do {
            if (iterator.hasNext()) {
                final RoutePath p = (RoutePath) iterator.next();

                corner = (corner & (direction == p.getDirection()));

                Span a = p.getLimit1();
                if (a != null) {
                    if (min1 > a.getMin()) {
                        min1 = a.getMin();
                    }
                    if (max1 < a.getMax()) {
                        max1 = a.getMax();
                    }
                }

                Span b = p.getLimit2();
                // Unlike limit1, limit2 is read without a null check, so each path must have one.
                if (min2 > b.getMin()) {
                    min2 = b.getMin();
                }
                if (max2 < b.getMax()) {
                    max2 = b.getMax();
                }

            }
            else {
                route = new RoutePath(
                        null,
                        k,
                        port, extent,
                        min1 < max1 ? new Span(min1, max1) : null,
                        new Span(min2, max2),
                        Collections.EMPTY_LIST);

                route.attach(this);
                break;
            }
        } while (!doStep);

        if (corner) {
            route.setDirection(direction);
        }

        hash = super.hashCode();
    }

    public int hashCode() {
        return hash;
    }
}
