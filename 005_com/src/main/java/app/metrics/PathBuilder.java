/*
 * Collects nodes and edges, removes them from a graph with writeTo, and puts them back with
 * writeReverseTo, which runs the same steps in the opposite order. current is a separate node
 * pointer that callers set and read.
 */
package app.metrics;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMarks;
import app.graph.GraphObject;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeMarks;
import app.graph.NodeStack;

class PathBuilder {
    NodeStack nodes;
    EdgeList edges;
    Node2 current;

    PathBuilder() {
        nodes = new NodeStack();
        edges = new EdgeList();
    }

    void setCurrent(Node2 node) {
        current = node;
    }

    Node2 getCurrent() {
        return current;
    }

    void addNode(Node2 node) {
        nodes.append(node);
    }

    void addEdge(Edge edge) {
        edges.append(edge);
    }

    void writeTo(GraphObject graph) {
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next())
            graph.removeEdge(ec.edge());
        for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next())
            graph.removeNode(nc.node());
    }

    void writeReverseTo(GraphObject graph) {
        for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next())
            graph.reinsertNode(nc.node());
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next())
            graph.reinsertEdge(ec.edge());
    }

    /**
     * True when there is exactly one more edge than stored node, for example 2 nodes and 3 edges.
     */
    boolean hasPathShape() {
        return (nodes.size() + 1 == edges.size());
    }

    /**
     * The parameters shadow the fields; each stored edge with a flagged endpoint is mapped to this
     * builder.
     */
    void visitIncidentEdges(NodeMarks nodes, EdgeMarks edges) {
        for (EdgeCursor ec = this.edges.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (nodes.getBool(e.source()) || nodes.getBool(e.target()))
                edges.set(e, this);
        }
    }

    EdgeCursor edgeIterator() {
        return edges.edges();
    }
}
