package app.layout3;

import app.linked.EdgeCursor;
import app.linked.NodeCursor;

/**
 * Told by a {@link Graph} which of its nodes and edges changed (see Graph#setEventListener).
 */
public interface GraphEventListener {

    void nodesChanged(Graph graph, NodeCursor nodes);

    void edgesChanged(Graph graph, EdgeCursor edges);
}
