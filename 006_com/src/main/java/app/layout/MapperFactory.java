/*
 * A copy factory that sends node and edge copies through the mapper's createNode and createEdge.
 * Copied elements therefore get their layout and labels and are entered in the mapping tables.
 */
package app.layout;

import app.linked.Edge;
import app.linked.Graph;
import app.linked.Node3;
import graph.transform.CopyFactory;

import java.util.Map;

class MapperFactory implements CopyFactory {
    private final LayoutMapper mapper;

    MapperFactory(LayoutMapper mapper) {
        this.mapper = mapper;
    }

    public Node3 copyNode(Graph graph, Node3 node) {
        return this.mapper.createNode((Object) node);
    }

    public Edge copyEdge(Graph graph, Node3 sourceCopy, Node3 targetCopy, Edge edge) {
        return this.mapper.createEdge((Object) edge);
    }

    public Graph getGraph() {
        // Returns a new, empty mapper over a fresh SimpleGraph, not the mapper this factory wraps.
        return new LayoutMapper(new SimpleGraph());
    }

    public void initialize(Graph source, Graph copy) {
    }

    public void finish(Graph source, Graph copy, Map nodes, Map edges) {
    }
}
