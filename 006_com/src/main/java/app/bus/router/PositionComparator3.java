package app.bus.router;

import app.geom.Point2;
import app.layout.LayoutGraph;
import app.linked.Node3;

import java.util.Comparator;

/**
 * Orders nodes by their centre in the graph, by x and then by y when x is equal; identical centres
 * compare as 0. Centres are read at each comparison, so moving nodes during a sort changes the
 * order.
 */
class PositionComparator3 implements Comparator {
    private LayoutGraph graph;

    PositionComparator3(LayoutGraph graph) {
        this.graph = graph;
    }

    public int compare(Object obj1, Object obj2) {
        Node3 node1 = (Node3)obj1;
        Node3 node2 = (Node3)obj2;
        Point2 p1 = graph.getCenter(node1);
        Point2 p2 = graph.getCenter(node2);

        if(p1.getX() < p2.getX())
            return -1;
        if(p1.getX() > p2.getX())
            return 1;
        if(p1.getY() < p2.getY())
            return -1;
        if(p1.getY() > p2.getY())
            return 1;
        return 0;
    }
}
