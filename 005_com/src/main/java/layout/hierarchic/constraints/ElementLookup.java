package layout.hierarchic.constraints;

import core.graph.Edge;
import core.graph.Node2;

/**
 * Looks up the data objects of nodes and edges.
 */
public interface ElementLookup {
    /**
     * Obtains the data for a node.
     */
    NodeData lookupNodeData(Node2 node);

    /**
     * Obtains the data for an edge.
     */
    EdgeData lookupEdgeData(Edge edge);
}
