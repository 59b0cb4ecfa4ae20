package app.algo;

import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeList;
import app.linked.Graph;
import app.linked.Node3;

/**
 * Path searches on a Graph.
 */
public class Paths {
    private Paths() {
    }

    /**
     * Finds one cycle of the graph: its edges in order, or an empty list when there is none.
     * When directed is false, edges may be walked against their direction (but an edge is not
     * walked back the way it was entered).
     */
    public static EdgeList findCycle(Graph graph, boolean directed) {
        int n = graph.nodeCount();
        int[] state = new int[n]; // 0 unvisited, 1 on the current path, 2 done
        Edge[] via = new Edge[n];
        Node3[] nodes = graph.getNodeArray();
        for (int i = 0; i < n; i++) {
            if (state[i] != 0)
                continue;
            EdgeList cycle = search(nodes[i], directed, state, via);
            if (cycle != null)
                return cycle;
        }
        return new EdgeList();
    }

    /**
     * Finds a shortest path from s to t: its edges in order from s, or an empty list when t
     * cannot be reached (or is s). The cost of an edge is edgeCost.getDouble(edge) and must not
     * be negative. When directed is false, edges may be walked against their direction.
     */
    public static EdgeList shortestPath(Graph graph, Node3 s, Node3 t, boolean directed, DataProvider edgeCost) {
        int n = graph.nodeCount();
        double[] dist = new double[n];
        Edge[] via = new Edge[n];
        boolean[] done = new boolean[n];
        java.util.Arrays.fill(dist, Double.POSITIVE_INFINITY);
        dist[s.index()] = 0.0;
        // Dijkstra with a heap of {distance, node index} entries; outdated entries are skipped
        java.util.PriorityQueue queue = new java.util.PriorityQueue(11, new java.util.Comparator() {
            public int compare(Object a, Object b) {
                return Double.compare(((double[]) a)[0], ((double[]) b)[0]);
            }
        });
        queue.add(new double[] {0.0, s.index()});
        Node3[] nodes = graph.getNodeArray();
        while (!queue.isEmpty()) {
            int i = (int) ((double[]) queue.poll())[1];
            if (done[i])
                continue;
            done[i] = true;
            if (nodes[i] == t)
                break;
            Node3 v = nodes[i];
            for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge())
                relax(e, e.target(), i, edgeCost, dist, via, done, queue);
            if (!directed)
                for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge())
                    relax(e, e.source(), i, edgeCost, dist, via, done, queue);
        }
        EdgeList path = new EdgeList();
        if (s == t || via[t.index()] == null)
            return path;
        for (Node3 u = t; u != s; ) {
            Edge e = via[u.index()];
            path.addFirstNode(e);
            u = e.opposite(u);
        }
        return path;
    }

    private static void relax(Edge e, Node3 w, int from, DataProvider edgeCost, double[] dist, Edge[] via,
            boolean[] done, java.util.PriorityQueue queue) {
        int j = w.index();
        double d = dist[from] + edgeCost.getDouble(e);
        if (!done[j] && d < dist[j]) {
            dist[j] = d;
            via[j] = e;
            queue.add(new double[] {d, j});
        }
    }

    private static EdgeList search(Node3 start, boolean directed, int[] state, Edge[] via) {
        // iterative depth first search: the stack holds nodes and the next edge to try of each
        java.util.ArrayList stack = new java.util.ArrayList();
        java.util.ArrayList pending = new java.util.ArrayList();
        state[start.index()] = 1;
        stack.add(start);
        pending.add(firstEdge(start, directed));
        while (!stack.isEmpty()) {
            int top = stack.size() - 1;
            Node3 v = (Node3) stack.get(top);
            Edge e = (Edge) pending.get(top);
            if (e == null) {
                state[v.index()] = 2;
                stack.remove(top);
                pending.remove(top);
                continue;
            }
            pending.set(top, nextEdge(v, e, directed));
            if (e == via[v.index()])
                continue;
            Node3 w = e.opposite(v);
            if (state[w.index()] == 1) {
                EdgeList cycle = new EdgeList();
                cycle.addFirstNode(e);
                for (Node3 u = v; u != w; ) {
                    Edge back = via[u.index()];
                    cycle.addFirstNode(back);
                    u = back.opposite(u);
                }
                return cycle;
            }
            if (state[w.index()] == 0) {
                state[w.index()] = 1;
                via[w.index()] = e;
                stack.add(w);
                pending.add(firstEdge(w, directed));
            }
        }
        return null;
    }

    private static Edge firstEdge(Node3 v, boolean directed) {
        if (v.firstOutEdge() != null || directed)
            return v.firstOutEdge();
        return v.firstInEdge();
    }

    /** A self loop is in both lists of its node: the out list is walked first. */
    private static boolean isOutEdge(Node3 v, Edge e) {
        for (Edge o = v.firstOutEdge(); o != null; o = o.nextOutEdge())
            if (o == e)
                return true;
        return false;
    }

    private static Edge nextEdge(Node3 v, Edge e, boolean directed) {
        if (e.source() == v && isOutEdge(v, e)) {
            Edge next = e.nextOutEdge();
            if (next != null || directed)
                return next;
            return v.firstInEdge();
        }
        return e.nextInEdge();
    }

    /**
     * Marks in reached (indexed by node index) every node that can be reached from start,
     * start included. When directed is false, edges may be walked against their direction.
     */
    public static void reachable(Graph graph, Node3 start, boolean directed, boolean[] reached) {
        Node3[] stack = new Node3[graph.nodeCount()];
        int top = 0;
        reached[start.index()] = true;
        stack[top++] = start;
        while (top > 0) {
            Node3 v = stack[--top];
            for (app.linked.EdgeCursor ec = directed ? v.outEdges() : v.edges(); ec.hasCurrent(); ec.advance()) {
                Node3 w = ec.edge().opposite(v);
                if (!reached[w.index()]) {
                    reached[w.index()] = true;
                    stack[top++] = w;
                }
            }
        }
    }
}
