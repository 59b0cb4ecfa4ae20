package app.layout;

import app.linked.Cursor2;
import app.linked.Edge;
import app.linked.Graph;
import app.linked.Node3;

/**
 * A Graph whose nodes and edges carry layout information; the subclasses keep that
 * information (app.layout3.Graph keeps it in its node and edge realizers).
 */
public abstract class LayoutGraph extends Graph {

    protected LayoutGraph() {
    }

    /**
     * Copies the subgraph of the given graph induced by the candidate nodes.
     */
    protected LayoutGraph(Graph graph, Cursor2 nodeCandidates) {
        super(graph, nodeCandidates);
    }

    /**
     * @return the box of the node that layouts read and move
     */
    public abstract NodeBounds getNodeData(Node3 node);

    /**
     * @return the bends and end points of the edge that layouts read and set
     */
    public abstract BendList getEdgeData(Edge edge);
}
