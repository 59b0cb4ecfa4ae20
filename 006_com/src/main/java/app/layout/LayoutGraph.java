package app.layout;

import app.linked.Cursor2;
import app.linked.Graph;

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
}
