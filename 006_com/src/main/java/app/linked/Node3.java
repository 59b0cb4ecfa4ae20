package app.linked;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A node of a Graph. Keeps its outgoing and incoming edges in two linked lists (threaded
 * through the edges' next/prev links); index() is the position in the graph's node sequence.
 */
public class Node3 {
    Graph graph;
    int index = -1;

    Edge firstOut, lastOut, firstIn, lastIn;
    int outDegree, inDegree;

    /**
     * Creates a node and appends it to the graph (none: a node of no graph yet).
     */
    protected Node3(Graph graph) {
        if (graph != null)
            graph.attachNode(this);
    }

    public Graph getGraph() {
        return graph;
    }

    public int index() {
        return index;
    }

    public int outDegree() {
        return outDegree;
    }

    public int inDegree() {
        return inDegree;
    }

    public int degree() {
        return outDegree + inDegree;
    }

    public Edge firstOutEdge() {
        return firstOut;
    }

    public Edge lastOutEdge() {
        return lastOut;
    }

    public Edge firstInEdge() {
        return firstIn;
    }

    public Edge lastInEdge() {
        return lastIn;
    }

    /**
     * Outgoing edges first, then the incoming ones; a self loop appears twice.
     */
    public EdgeCursor edges() {
        ArrayList list = new ArrayList(degree());
        for (Edge e = firstOut; e != null; e = e.nextOut)
            list.add(e);
        for (Edge e = firstIn; e != null; e = e.nextIn)
            list.add(e);
        return new Graph.ArrayCursor(list.toArray());
    }

    public EdgeCursor outEdges() {
        ArrayList list = new ArrayList(outDegree);
        for (Edge e = firstOut; e != null; e = e.nextOut)
            list.add(e);
        return new Graph.ArrayCursor(list.toArray());
    }

    public EdgeCursor inEdges() {
        ArrayList list = new ArrayList(inDegree);
        for (Edge e = firstIn; e != null; e = e.nextIn)
            list.add(e);
        return new Graph.ArrayCursor(list.toArray());
    }

    /**
     * The opposite ends of all edges (in the order of edges()).
     */
    public NodeCursor neighbors() {
        ArrayList list = new ArrayList(degree());
        for (Edge e = firstOut; e != null; e = e.nextOut)
            list.add(e.target);
        for (Edge e = firstIn; e != null; e = e.nextIn)
            list.add(e.source);
        return new Graph.ArrayCursor(list.toArray());
    }

    public NodeCursor successors() {
        ArrayList list = new ArrayList(outDegree);
        for (Edge e = firstOut; e != null; e = e.nextOut)
            list.add(e.target);
        return new Graph.ArrayCursor(list.toArray());
    }

    public NodeCursor predecessors() {
        ArrayList list = new ArrayList(inDegree);
        for (Edge e = firstIn; e != null; e = e.nextIn)
            list.add(e.source);
        return new Graph.ArrayCursor(list.toArray());
    }

    /**
     * The first edge from this node to the given one, or null.
     */
    public Edge getEdgeTo(Node3 target) {
        for (Edge e = firstOut; e != null; e = e.nextOut)
            if (e.target == target)
                return e;
        return null;
    }

    /**
     * The first edge between this node and the given one in either direction, or null.
     */
    public Edge getEdge(Node3 other) {
        Edge e = getEdgeTo(other);
        return e != null ? e : other.getEdgeTo(this);
    }

    /**
     * A new node of the given graph; subclasses copy their own data.
     */
    public Node3 createCopy(Graph graph) {
        return new Node3(graph);
    }

    public void sortOutEdges(Comparator c) {
        Edge[] edges = new Edge[outDegree];
        int i = 0;
        for (Edge e = firstOut; e != null; e = e.nextOut)
            edges[i++] = e;
        Arrays.sort(edges, c);
        firstOut = lastOut = null;
        for (i = 0; i < edges.length; i++) {
            Edge e = edges[i];
            e.prevOut = lastOut;
            e.nextOut = null;
            if (lastOut == null)
                firstOut = e;
            else
                lastOut.nextOut = e;
            lastOut = e;
        }
    }

    public void sortInEdges(Comparator c) {
        Edge[] edges = new Edge[inDegree];
        int i = 0;
        for (Edge e = firstIn; e != null; e = e.nextIn)
            edges[i++] = e;
        Arrays.sort(edges, c);
        firstIn = lastIn = null;
        for (i = 0; i < edges.length; i++) {
            Edge e = edges[i];
            e.prevIn = lastIn;
            e.nextIn = null;
            if (lastIn == null)
                firstIn = e;
            else
                lastIn.nextIn = e;
            lastIn = e;
        }
    }

    // --- list maintenance (Graph and Edge) ---

    void insertOut(Edge e, Edge ref, int dir) {
        if (ref == null) {
            e.prevOut = lastOut;
            e.nextOut = null;
            if (lastOut == null) firstOut = e; else lastOut.nextOut = e;
            lastOut = e;
        } else if (dir == Graph.BEFORE) {
            e.nextOut = ref;
            e.prevOut = ref.prevOut;
            if (ref.prevOut == null) firstOut = e; else ref.prevOut.nextOut = e;
            ref.prevOut = e;
        } else {
            e.prevOut = ref;
            e.nextOut = ref.nextOut;
            if (ref.nextOut == null) lastOut = e; else ref.nextOut.prevOut = e;
            ref.nextOut = e;
        }
        outDegree++;
    }

    void insertIn(Edge e, Edge ref, int dir) {
        if (ref == null) {
            e.prevIn = lastIn;
            e.nextIn = null;
            if (lastIn == null) firstIn = e; else lastIn.nextIn = e;
            lastIn = e;
        } else if (dir == Graph.BEFORE) {
            e.nextIn = ref;
            e.prevIn = ref.prevIn;
            if (ref.prevIn == null) firstIn = e; else ref.prevIn.nextIn = e;
            ref.prevIn = e;
        } else {
            e.prevIn = ref;
            e.nextIn = ref.nextIn;
            if (ref.nextIn == null) lastIn = e; else ref.nextIn.prevIn = e;
            ref.nextIn = e;
        }
        inDegree++;
    }

    void unlinkOut(Edge e) {
        if (e.prevOut == null) firstOut = e.nextOut; else e.prevOut.nextOut = e.nextOut;
        if (e.nextOut == null) lastOut = e.prevOut; else e.nextOut.prevOut = e.prevOut;
        e.prevOut = e.nextOut = null;
        outDegree--;
    }

    void unlinkIn(Edge e) {
        if (e.prevIn == null) firstIn = e.nextIn; else e.prevIn.nextIn = e.nextIn;
        if (e.nextIn == null) lastIn = e.prevIn; else e.nextIn.prevIn = e.prevIn;
        e.prevIn = e.nextIn = null;
        inDegree--;
    }

    public String toString() {
        return "node " + index;
    }
}
