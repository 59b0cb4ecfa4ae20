/*
 * Declares a layer that holds a replaceable NodeSet, accepts edges, can be cleared, and reports
 * its kind, its index and the graph attached to it.
 */
package layout.hierarchic.constraints;

import core.graph.Edge;
import core.graph.Node2;
import core.graph.NodeStack;
import core.graph.NodeSet;
import core.layout.model.Graph;

public interface Layer {
    /**
     * The kind codes run from 0 to 5; getKind returns one of them and LayerSequence.createLayer
     * receives one as a byte.
     */
    final static byte KIND_0 = 0;
    final static byte KIND_1 = 1;
    final static byte KIND_2 = 2;
    final static byte KIND_3 = 3;
    final static byte KIND_4 = 4;
    final static byte KIND_5 = 5;

    void addNode(Node2 node);

    void addEdge(Edge edge);

    NodeSet getNodes();

    void removeNode(Node2 node);

    void clear();

    NodeStack getCursor();

    void setNodes(NodeSet nodeSet);

    byte getKind();

    int getIndex();

    Graph getGraph();

    void setGraph(Graph graph);
}
