package app.linked;

/**
 * A directed edge of a Graph, linked into the out-edge list of its source and the in-edge
 * list of its target.
 */
public class Edge {
    Graph graph;
    int index = -1;

    Node3 source, target;
    Edge prevOut, nextOut, prevIn, nextIn;

    /**
     * Creates an edge from v to w and adds it to the graph. In v's out list it goes next to e1
     * (Graph.BEFORE or Graph.AFTER as d1 says), in w's in list next to e2 (d2); a null
     * reference edge appends at the end.
     */
    protected Edge(Graph graph, Node3 v, Edge e1, Node3 w, Edge e2, int d1, int d2) {
        source = v;
        target = w;
        v.insertOut(this, e1, d1);
        w.insertIn(this, e2, d2);
        if (graph != null)
            graph.attachEdge(this);
    }

    public Graph getGraph() {
        return graph;
    }

    public int index() {
        return index;
    }

    public Node3 source() {
        return source;
    }

    public Node3 target() {
        return target;
    }

    /**
     * The other end of this edge seen from the given end.
     */
    public Node3 opposite(Node3 v) {
        return v == source ? target : source;
    }

    public boolean isSelfLoop() {
        return source == target;
    }

    public Edge nextOutEdge() {
        return nextOut;
    }

    public Edge prevOutEdge() {
        return prevOut;
    }

    public Edge nextInEdge() {
        return nextIn;
    }

    public Edge prevInEdge() {
        return prevIn;
    }

    /**
     * A new edge of the given graph between the given nodes; subclasses copy their own data.
     */
    public Edge cloneInto(Graph graph, Node3 v, Node3 w) {
        return new Edge(graph, v, null, w, null, Graph.AFTER, Graph.AFTER);
    }

    /**
     * Called when the edge leaves its graph; subclasses release what they hold.
     */
    protected void detach() {
    }

    public String toString() {
        return "edge " + index + " (" + (source != null ? source.index : -1) + " -> "
                + (target != null ? target.index : -1) + ")";
    }
}
