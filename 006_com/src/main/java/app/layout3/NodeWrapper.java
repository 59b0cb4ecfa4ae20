package app.layout3;

import app.linked.Node3;

/**
 * The node class of a {@link Graph}: a node that carries its realizer.
 */
class NodeWrapper extends Node3 {

    NodeRealizer realizer;

    /**
     * Appends the node to the graph and ties the realizer to it.
     */
    NodeWrapper(Graph graph, NodeRealizer realizer) {
        super(graph);
        this.realizer = realizer;
        realizer.attachToDrawing(this);
    }

    /**
     * A copy in another diagram graph gets its own copy of the realizer.
     */
    public Node3 createCopy(app.linked.Graph graph) {
        if (graph instanceof Graph) {
            return new NodeWrapper((Graph) graph, realizer.duplicate());
        }
        return super.createCopy(graph);
    }
}
