package app.linked;

import java.util.ArrayList;

/**
 * A directed graph: the nodes and edges in creation order (index() is the position), edge
 * lists per node, and listeners (UndoEdit) told of every structural change by a GraphEvent.
 */
public class Graph {
    /** Insert before the reference edge. */
    public static final int BEFORE = 0;
    /** Insert after the reference edge. */
    public static final int AFTER = 1;

    private final ArrayList nodeList = new ArrayList();
    private final ArrayList edgeList = new ArrayList();
    private final ArrayList graphListeners = new ArrayList();

    public Graph() {
    }

    /**
     * Copies the subgraph induced by the given nodes of the source graph: a copy of every
     * candidate node and of every source edge whose both ends are candidates.
     */
    public Graph(Graph graph, Cursor2 nodeCandidates) {
        Node3[] copies = new Node3[graph.nodeCount()];
        for (nodeCandidates.reset(); nodeCandidates.hasCurrent(); nodeCandidates.advance()) {
            Node3 v = (Node3) nodeCandidates.current();
            copies[v.index()] = v.createCopy(this);
        }
        for (int i = 0; i < graph.edgeList.size(); i++) {
            Edge e = (Edge) graph.edgeList.get(i);
            Node3 s = copies[e.source().index()];
            Node3 t = copies[e.target().index()];
            if (s != null && t != null)
                e.cloneInto(this, s, t);
        }
    }

    /** A copy of this graph (all nodes and edges). */
    public Graph copy() {
        return new Graph(this, nodes());
    }

    /** An empty graph of the same kind. */
    public Graph createEmpty() {
        return new Graph();
    }

    // --- structure ---

    public Node3 createNode() {
        Node3 v = new Node3(this);
        if (hasGraphListeners())
            fireGraphEvent(new GraphEvent(this, (byte) 0, v));
        return v;
    }

    public Edge createEdge(Node3 v, Node3 w) {
        return createEdge(v, null, w, null, AFTER, AFTER);
    }

    /**
     * Creates an edge from v to w placed next to e1 in v's out-edges and next to e2 in w's
     * in-edges (BEFORE/AFTER as d1/d2 say; a null reference edge appends).
     */
    public Edge createEdge(Node3 v, Edge e1, Node3 w, Edge e2, int d1, int d2) {
        Edge e = new Edge(this, v, e1, w, e2, d1, d2);
        if (hasGraphListeners())
            fireGraphEvent(new GraphEvent(this, (byte) 1, e));
        return e;
    }

    /**
     * Removes the node together with all its edges.
     */
    public void removeNode(Node3 v) {
        if (v.graph != this)
            return;
        firePreEvent();
        while (v.firstOut != null)
            removeEdge(v.firstOut);
        while (v.firstIn != null)
            removeEdge(v.firstIn);
        nodeList.remove(v.index);
        reindex(nodeList, v.index);
        v.graph = null;
        v.index = -1;
        if (hasGraphListeners())
            fireGraphEvent(new GraphEvent(this, (byte) 3, v));
        firePostEvent();
    }

    public void removeEdge(Edge e) {
        if (e.graph != this)
            return;
        e.source.unlinkOut(e);
        e.target.unlinkIn(e);
        edgeList.remove(e.index);
        reindex(edgeList, e.index);
        e.graph = null;
        e.index = -1;
        e.detach();
        if (hasGraphListeners())
            fireGraphEvent(new GraphEvent(this, (byte) 5, e));
    }

    /**
     * Puts a node removed from this graph back (without edges; they are put back one by one).
     */
    public void reInsertNode(Node3 v) {
        if (v.graph != null)
            throw new IllegalArgumentException("node is in a graph");
        attachNode(v);
        if (hasGraphListeners())
            fireGraphEvent(new GraphEvent(this, (byte) 2, v));
    }

    /**
     * Puts an edge removed from this graph back between its old ends, appended to their edge
     * lists; both ends must be nodes of this graph.
     */
    public void reInsertEdge(Edge e) {
        if (e.graph != null)
            throw new IllegalArgumentException("edge is in a graph");
        if (e.source.graph != this || e.target.graph != this)
            throw new IllegalArgumentException("end node not in graph");
        attachEdge(e);
        e.source.insertOut(e, null, AFTER);
        e.target.insertIn(e, null, AFTER);
        if (hasGraphListeners())
            fireGraphEvent(new GraphEvent(this, (byte) 4, e));
    }

    /**
     * Moves the edge to new ends: from v (next to e1, d1) to w (next to e2, d2).
     */
    public void connect(Edge e, Node3 v, Edge e1, int d1, Node3 w, Edge e2, int d2) {
        e.source.unlinkOut(e);
        e.target.unlinkIn(e);
        e.source = v;
        e.target = w;
        v.insertOut(e, e1, d1);
        w.insertIn(e, e2, d2);
        if (hasGraphListeners())
            fireGraphEvent(new GraphEvent(this, (byte) 8, e));
    }

    public void connect(Edge e, Node3 v, Node3 w) {
        connect(e, v, null, AFTER, w, null, AFTER);
    }

    /** Removes all nodes and edges. */
    public void clear() {
        firePreEvent();
        for (int i = nodeList.size() - 1; i >= 0; i--)
            removeNode((Node3) nodeList.get(i));
        firePostEvent();
    }

    public int nodeCount() {
        return nodeList.size();
    }

    public int edgeCount() {
        return edgeList.size();
    }

    public boolean isEmpty() {
        return nodeList.isEmpty();
    }

    public boolean contains(Node3 v) {
        return v != null && v.graph == this;
    }

    public boolean contains(Edge e) {
        return e != null && e.graph == this;
    }

    public Node3 firstNode() {
        return nodeList.isEmpty() ? null : (Node3) nodeList.get(0);
    }

    public Node3 lastNode() {
        return nodeList.isEmpty() ? null : (Node3) nodeList.get(nodeList.size() - 1);
    }

    public Edge firstEdge() {
        return edgeList.isEmpty() ? null : (Edge) edgeList.get(0);
    }

    public Edge lastEdge() {
        return edgeList.isEmpty() ? null : (Edge) edgeList.get(edgeList.size() - 1);
    }

    /** Cursor over a snapshot of the nodes (removing nodes while walking is safe). */
    public NodeCursor nodes() {
        return new ArrayCursor(nodeList.toArray());
    }

    /** Cursor over a snapshot of the edges. */
    public EdgeCursor edges() {
        return new ArrayCursor(edgeList.toArray());
    }

    public Node3[] getNodeArray() {
        return (Node3[]) nodeList.toArray(new Node3[nodeList.size()]);
    }

    public Edge[] getEdgeArray() {
        return (Edge[]) edgeList.toArray(new Edge[edgeList.size()]);
    }

    // --- listeners ---

    public void addGraphListener(UndoEdit listener) {
        graphListeners.add(listener);
    }

    public void removeGraphListener(UndoEdit listener) {
        graphListeners.remove(listener);
    }

    public boolean hasGraphListeners() {
        return !graphListeners.isEmpty();
    }

    public void fireGraphEvent(GraphEvent event) {
        Object[] listeners = graphListeners.toArray();
        for (int i = 0; i < listeners.length; i++)
            ((UndoEdit) listeners[i]).onGraphEvent(event);
    }

    /** Opens a batch of changes (event type 12); pair with firePostEvent. */
    public void firePreEvent() {
        if (hasGraphListeners())
            fireGraphEvent(new GraphEvent(this, (byte) 12, null));
    }

    /** Closes a batch of changes (event type 13). */
    public void firePostEvent() {
        if (hasGraphListeners())
            fireGraphEvent(new GraphEvent(this, (byte) 13, null));
    }

    // --- internals (Node3/Edge constructors) ---

    void attachNode(Node3 v) {
        v.graph = this;
        v.index = nodeList.size();
        nodeList.add(v);
    }

    void attachEdge(Edge e) {
        e.graph = this;
        e.index = edgeList.size();
        edgeList.add(e);
    }

    private static void reindex(ArrayList list, int from) {
        for (int i = from; i < list.size(); i++) {
            Object o = list.get(i);
            if (o instanceof Node3)
                ((Node3) o).index = i;
            else
                ((Edge) o).index = i;
        }
    }

    /**
     * Cursor over a fixed array of nodes or edges.
     */
    static class ArrayCursor implements NodeCursor, EdgeCursor {
        private final Object[] items;
        private int pos;

        ArrayCursor(Object[] items) {
            this.items = items;
        }

        public boolean hasCurrent() {
            return pos >= 0 && pos < items.length;
        }

        public void advance() {
            pos++;
        }

        public void retreat() {
            pos--;
        }

        public void reset() {
            pos = 0;
        }

        public void moveToLast() {
            pos = items.length - 1;
        }

        public Object current() {
            return hasCurrent() ? items[pos] : null;
        }

        public int size() {
            return items.length;
        }

        public Node3 node() {
            return (Node3) current();
        }

        public Edge edge() {
            return (Edge) current();
        }
    }
}
