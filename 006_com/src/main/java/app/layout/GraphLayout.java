package app.layout;

import app.geom.Point2;
import app.linked.Edge;
import app.linked.Node3;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A computed layout kept apart from its graph: the upper left corner of each node box and the
 * bends of each edge, which apply() gives to the graph.
 */
public class GraphLayout {

    private final Map nodeLocations = new HashMap();
    private final Map edgeBends = new HashMap();

    public void setNodeLocation(Node3 node, double x, double y) {
        nodeLocations.put(node, new Point2(x, y));
    }

    /**
     * @return the upper left corner of the node's box, or null if the layout has no place for it
     */
    public Point2 getNodeLocation(Node3 node) {
        return (Point2) nodeLocations.get(node);
    }

    /**
     * @param bends the bend points (Point2) from the source to the target
     */
    public void setEdgeBends(Edge edge, List bends) {
        edgeBends.put(edge, bends);
    }

    /**
     * @return the bends (Point2) of the edge, or null if the layout has no path for it
     */
    public List getEdgeBends(Edge edge) {
        return (List) edgeBends.get(edge);
    }

    /**
     * Moves the nodes of the graph the layout knows and gives its edges their bends.
     */
    public void apply(LayoutGraph graph) {
        for (java.util.Iterator it = nodeLocations.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Node3 node = (Node3) entry.getKey();
            if (node.getGraph() == graph) {
                Point2 p = (Point2) entry.getValue();
                graph.getNodeData(node).setLocation(p.getX(), p.getY());
            }
        }
        for (java.util.Iterator it = edgeBends.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Edge edge = (Edge) entry.getKey();
            if (edge.getGraph() == graph) {
                BendList path = graph.getEdgeData(edge);
                path.clear();
                List bends = (List) entry.getValue();
                for (int i = 0; i < bends.size(); i++) {
                    path.addPoint((Point2) bends.get(i));
                }
            }
        }
    }
}
