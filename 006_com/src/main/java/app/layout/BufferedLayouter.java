package app.layout;

import app.linked.Edge;
import app.linked.Node3;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a layout algorithm on a copy of the graph, so the graph itself keeps its drawing until
 * the result is applied (at once by doLayout, or later, for example animated, by the caller of
 * calcLayout).
 */
public class BufferedLayouter implements LayoutAlgorithm {

    private final LayoutAlgorithm core;

    public BufferedLayouter(LayoutAlgorithm core) {
        this.core = core;
    }

    /**
     * @return the layout the core algorithm computes for the graph; the graph is not changed
     */
    public GraphLayout calcLayout(LayoutGraph graph) {
        // The copy holds the nodes and edges in the order of the graph, so the i-th node or edge
        // of the copy stands for the i-th of the graph.
        LayoutGraph copy = (LayoutGraph) graph.copy();
        core.doLayout(copy);
        GraphLayout result = new GraphLayout();
        Node3[] nodes = graph.getNodeArray();
        Node3[] copyNodes = copy.getNodeArray();
        for (int i = 0; i < nodes.length; i++) {
            NodeBounds b = copy.getNodeData(copyNodes[i]);
            result.setNodeLocation(nodes[i], b.getX(), b.getY());
        }
        Edge[] edges = graph.getEdgeArray();
        Edge[] copyEdges = copy.getEdgeArray();
        for (int i = 0; i < edges.length && i < copyEdges.length; i++) {
            BendList path = copy.getEdgeData(copyEdges[i]);
            List bends = new ArrayList(path.getSide());
            for (int j = 0; j < path.getSide(); j++) {
                bends.add(path.getPoint(j));
            }
            result.setEdgeBends(edges[i], bends);
        }
        return result;
    }

    public void doLayout(LayoutGraph graph) {
        calcLayout(graph).apply(graph);
    }
}
