package app.algo;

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
}
