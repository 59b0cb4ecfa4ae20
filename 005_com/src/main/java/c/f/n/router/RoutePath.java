/*
 * Route path that extends PathBase with a list of route segments, a weight, a fixed flag and the
 * cluster that owns it. attach forwards the cluster to the base class's attach and then to each
 * segment's attach in list order.
 */
package c.f.n.router;

import lib.geom.Shape;
import lib.graph.Edge;
import lib.layout.Port;

import java.util.Iterator;
import java.util.List;

public class RoutePath extends PathBase {
    private List segments;
    private double weight;

    private PathCluster ownerCluster;

    private boolean fixed;

    public RoutePath(Edge edge, int k, Port port, Span gate, Span limit1, Span limit2, List segments) {
        super(edge, k, port, gate, limit1, limit2);
        this.segments = segments;
    }

    /**
     * Builds a path from a shape without a segment list; segmentCount and getSegment need the
     * other constructor, while attach skips the segments when the list is null.
     */
    public RoutePath(Edge edge, int k, Shape shape) {
        super(edge, k, shape);
    }

    PathCluster getOwner() {
        return ownerCluster;
    }

    void setOwner(PathCluster cluster) {
        ownerCluster = cluster;
    }

    public int segmentCount() {
        return segments.size();
    }

    public RouteSegment getSegment(int i) {
        return (RouteSegment) segments.get(i);
    }

    public void attach(PathCluster pathCluster) {
        boolean doStep = RouteOptions.debug;
        super.attach(pathCluster);
        if (segments != null) {
            Iterator iterator = segments.iterator();
            do {
                if (iterator.hasNext()) {
                    ((RouteSegment) iterator.next()).attach(pathCluster);
                }
                else {
                    break;
                }
            } while (!doStep);
        }
    }

    double getWeight() {
        return weight;
    }

    void setWeight(double weight) {
        this.weight = weight;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }
}
