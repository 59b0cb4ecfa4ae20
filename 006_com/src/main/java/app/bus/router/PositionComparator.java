/*
 * Orders nodes by their current position: x first when xcoord is true, otherwise y, with the other
 * coordinate breaking ties. placeNodesRecursive alternates between an x-ordered and a y-ordered
 * instance at each split.
 */
package app.bus.router;

import app.layout.LayoutGraph;
import app.linked.Node;
import graph.transform.ArrayUtil;

import java.util.Comparator;

class PositionComparator implements Comparator {
    LayoutGraph graph;
    boolean xcoord;

    PositionComparator(LayoutGraph graph, boolean xcoord) {
        this.graph = graph;
        this.xcoord = xcoord;
    }

    public int compare(Object o1, Object o2) {
        int result =
                xcoord ?
                        ArrayUtil.compare(graph.getX((Node) o1),
                                graph.getX((Node) o2))
                        :
                        ArrayUtil.compare(graph.getY((Node) o1),
                                graph.getY((Node) o2));

        // On a tie on the primary axis the other coordinate decides: with xcoord true, nodes at
        // (5,3) and (5,1) fall back to y, so (5,1) sorts first.
        if (result != 0)
            return result;
        else
            return !xcoord ?
                    ArrayUtil.compare(graph.getX((Node) o1),
                            graph.getX((Node) o2))
                    :
                    ArrayUtil.compare(graph.getY((Node) o1),
                            graph.getY((Node) o2));
    }
}
