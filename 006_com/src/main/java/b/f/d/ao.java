package b.f.d;

import app.curve.segment.cq;
import app.layout3.Graph;
import app.layout3.NodeRealizer;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.Node3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Layered (hierarchic) layout of a Graph: edges point from one layer to the next in the layout
 * direction, nodes of a layer stand in a row across it. From scratch it layers all nodes by
 * longest path (cycles are broken by turning back edges), orders each layer by the barycenters of
 * its neighbours and places the layers side by side. Incrementally (mode 0) only the nodes that
 * carry a hint in the data provider the graph holds under {@link #k} are placed; all others keep
 * their positions. Edges are drawn straight, so their bends should be cleared before.
 */
public class ao {
    /** Key of the graph's data provider with the incremental hints (see {@link #I()}). */
    public static final Object k = "b.f.d.ao.INCREMENTAL_HINTS";

    /** Layout mode: place only the hinted elements. */
    public static final byte MODE_INCREMENTAL = 0;
    /** Layout mode: lay out the whole graph anew. */
    public static final byte MODE_FROM_SCRATCH = 1;

    /** Layers run from top to bottom. */
    public static final byte TOP_TO_BOTTOM = 0;
    /** Layers run from left to right. */
    public static final byte LEFT_TO_RIGHT = 1;
    /** Layers run from bottom to top. */
    public static final byte BOTTOM_TO_TOP = 2;
    /** Layers run from right to left. */
    public static final byte RIGHT_TO_LEFT = 3;

    private static final int SWEEPS = 4;

    private byte mode = MODE_FROM_SCRATCH;
    private byte orientation = TOP_TO_BOTTOM;
    private double layerDistance = 20.0;
    private double nodeDistance = 10.0;
    private double edgeDistance = 10.0;
    private final cq hints = new cq();

    /** The factory of the hints this layouter reads in incremental mode. */
    public cq I() {
        return hints;
    }

    /** Sets the layout mode, MODE_INCREMENTAL or MODE_FROM_SCRATCH. */
    public void e(byte mode) {
        this.mode = mode;
    }

    /** Sets the direction the layers follow one another in (TOP_TO_BOTTOM ... RIGHT_TO_LEFT). */
    public void a(byte orientation) {
        this.orientation = orientation;
    }

    /** Sets the least free distance between two neighbouring layers. */
    public void a(double distance) {
        layerDistance = distance;
    }

    /** Sets the least free distance between two nodes of a layer. */
    public void b(double distance) {
        nodeDistance = distance;
    }

    /** Sets the least distance kept for edges passing between two nodes of a layer. */
    public void d(double distance) {
        edgeDistance = distance;
    }

    /** Lays out the graph. */
    public void b_(Graph graph) {
        Node3[] nodes = graph.getNodeArray();
        if (nodes.length == 0) {
            return;
        }
        DataProvider hintData = graph.getDataProvider(k);
        if (mode == MODE_INCREMENTAL && hintData != null) {
            boolean[] isNew = new boolean[nodes.length];
            boolean anyFixed = false;
            for (int i = 0; i < nodes.length; i++) {
                isNew[i] = hintData.get(nodes[i]) != null;
                anyFixed |= !isNew[i];
            }
            if (anyFixed) {
                placeIncrementally(graph, nodes, isNew);
                return;
            }
        }
        layoutFromScratch(graph, nodes);
    }

    // ---- from scratch

    private void layoutFromScratch(Graph graph, Node3[] nodes) {
        int n = nodes.length;
        boolean[] reversed = findBackEdges(graph, nodes);
        Edge[] edges = graph.getEdgeArray();

        // longest path layering over the acyclic edge directions (Kahn's order)
        int[] layer = new int[n];
        int[] inDegree = new int[n];
        for (int i = 0; i < edges.length; i++) {
            if (!isLoop(edges[i])) {
                inDegree[head(edges[i], reversed[i]).index()]++;
            }
        }
        int[] queue = new int[n];
        int first = 0, last = 0;
        for (int i = 0; i < n; i++) {
            if (inDegree[i] == 0) {
                queue[last++] = i;
            }
        }
        while (first < last) {
            Node3 v = nodes[queue[first++]];
            // every edge is met once at its tail: in the out list, or in the in list when turned
            for (int pass = 0; pass < 2; pass++) {
                for (Edge e = pass == 0 ? v.firstOutEdge() : v.firstInEdge(); e != null;
                        e = pass == 0 ? e.nextOutEdge() : e.nextInEdge()) {
                    if (isLoop(e) || tail(e, reversed[e.index()]) != v) {
                        continue;
                    }
                    Node3 w = head(e, reversed[e.index()]);
                    layer[w.index()] = Math.max(layer[w.index()], layer[v.index()] + 1);
                    if (--inDegree[w.index()] == 0) {
                        queue[last++] = w.index();
                    }
                }
            }
        }

        int layerCount = 0;
        for (int i = 0; i < n; i++) {
            layerCount = Math.max(layerCount, layer[i] + 1);
        }
        List[] layers = new List[layerCount];
        for (int l = 0; l < layerCount; l++) {
            layers[l] = new ArrayList();
        }
        for (int i = 0; i < n; i++) {
            layers[layer[i]].add(nodes[i]);
        }

        // order the layers by barycenters, sweeping forth and back
        double[] position = new double[n];
        for (int l = 0; l < layerCount; l++) {
            number(layers[l], position);
        }
        for (int sweep = 0; sweep < SWEEPS; sweep++) {
            boolean forward = sweep % 2 == 0;
            for (int step = 1; step < layerCount; step++) {
                int l = forward ? step : layerCount - 1 - step;
                int neighbourLayer = forward ? l - 1 : l + 1;
                sortByBarycenter(layers[l], neighbourLayer, layer, position);
                number(layers[l], position);
            }
        }

        // coordinates: layers one after the other, the nodes of each centred across the layer axis
        double along = 0.0;
        for (int l = 0; l < layerCount; l++) {
            double depth = 0.0;
            double breadth = 0.0;
            for (int i = 0; i < layers[l].size(); i++) {
                NodeRealizer r = graph.getNodeRealizer((Node3) layers[l].get(i));
                depth = Math.max(depth, depthOf(r));
                breadth += breadthOf(r) + (i > 0 ? gap() : 0.0);
            }
            double across = -breadth / 2.0;
            for (int i = 0; i < layers[l].size(); i++) {
                NodeRealizer r = graph.getNodeRealizer((Node3) layers[l].get(i));
                setCenter(r, along + depth / 2.0, across + breadthOf(r) / 2.0);
                across += breadthOf(r) + gap();
            }
            along += depth + layerDistance;
        }
    }

    /**
     * Marks the edges that close a cycle in a depth first search; turned around they make the
     * graph acyclic.
     */
    private static boolean[] findBackEdges(Graph graph, Node3[] nodes) {
        boolean[] back = new boolean[graph.edgeCount()];
        int[] state = new int[nodes.length]; // 0 new, 1 on the path, 2 done
        for (int s = 0; s < nodes.length; s++) {
            if (state[s] != 0) {
                continue;
            }
            List path = new ArrayList();
            List next = new ArrayList();
            state[s] = 1;
            path.add(nodes[s]);
            next.add(nodes[s].firstOutEdge());
            while (!path.isEmpty()) {
                int top = path.size() - 1;
                Node3 v = (Node3) path.get(top);
                Edge e = (Edge) next.get(top);
                if (e == null) {
                    state[v.index()] = 2;
                    path.remove(top);
                    next.remove(top);
                    continue;
                }
                next.set(top, e.nextOutEdge());
                Node3 w = e.target();
                if (state[w.index()] == 1) {
                    back[e.index()] = true;
                } else if (state[w.index()] == 0) {
                    state[w.index()] = 1;
                    path.add(w);
                    next.add(w.firstOutEdge());
                }
            }
        }
        return back;
    }

    private static boolean isLoop(Edge e) {
        return e.source() == e.target();
    }

    private static Node3 tail(Edge e, boolean reversed) {
        return reversed ? e.target() : e.source();
    }

    private static Node3 head(Edge e, boolean reversed) {
        return reversed ? e.source() : e.target();
    }

    private static void number(List layer, double[] position) {
        for (int i = 0; i < layer.size(); i++) {
            position[((Node3) layer.get(i)).index()] = i;
        }
    }

    /**
     * Sorts the layer by the mean position of each node's neighbours in the given layer; a node
     * without such neighbours keeps its own position.
     */
    private static void sortByBarycenter(List nodesOfLayer, int neighbourLayer, int[] layer, double[] position) {
        final double[] key = new double[nodesOfLayer.size()];
        Integer[] order = new Integer[nodesOfLayer.size()];
        for (int i = 0; i < key.length; i++) {
            Node3 v = (Node3) nodesOfLayer.get(i);
            double sum = 0.0;
            int count = 0;
            for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                if (layer[e.target().index()] == neighbourLayer) {
                    sum += position[e.target().index()];
                    count++;
                }
            }
            for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
                if (layer[e.source().index()] == neighbourLayer) {
                    sum += position[e.source().index()];
                    count++;
                }
            }
            key[i] = count > 0 ? sum / count : position[v.index()];
            order[i] = Integer.valueOf(i);
        }
        Arrays.sort(order, (a, b) -> Double.compare(key[a.intValue()], key[b.intValue()]));
        List sorted = new ArrayList(nodesOfLayer.size());
        for (int i = 0; i < order.length; i++) {
            sorted.add(nodesOfLayer.get(order[i].intValue()));
        }
        nodesOfLayer.clear();
        nodesOfLayer.addAll(sorted);
    }

    // ---- incremental

    /**
     * Puts each new node one layer distance behind its placed predecessors (or before its placed
     * successors, or at the start of the layout when it has neither), below the nodes already
     * standing in that stretch of the layer axis. Nodes whose neighbours are placed go first.
     */
    private void placeIncrementally(Graph graph, Node3[] nodes, boolean[] isNew) {
        boolean[] placed = new boolean[nodes.length];
        double start = Double.POSITIVE_INFINITY;
        for (int i = 0; i < nodes.length; i++) {
            placed[i] = !isNew[i];
            if (placed[i]) {
                NodeRealizer r = graph.getNodeRealizer(nodes[i]);
                start = Math.min(start, alongOf(r) - depthOf(r) / 2.0);
            }
        }
        int remaining = 0;
        for (int i = 0; i < nodes.length; i++) {
            if (!placed[i]) {
                remaining++;
            }
        }
        while (remaining > 0) {
            // a new node with a placed neighbour, else the first new node
            int pick = -1;
            for (int i = 0; i < nodes.length && pick < 0; i++) {
                if (!placed[i] && hasPlacedNeighbour(nodes[i], placed)) {
                    pick = i;
                }
            }
            for (int i = 0; i < nodes.length && pick < 0; i++) {
                if (!placed[i]) {
                    pick = i;
                }
            }
            Node3 v = nodes[pick];
            NodeRealizer r = graph.getNodeRealizer(v);
            double along = Double.NEGATIVE_INFINITY;
            for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
                if (!isLoop(e) && placed[e.source().index()]) {
                    NodeRealizer p = graph.getNodeRealizer(e.source());
                    along = Math.max(along, alongOf(p) + depthOf(p) / 2.0 + layerDistance + depthOf(r) / 2.0);
                }
            }
            if (along == Double.NEGATIVE_INFINITY) {
                double before = Double.POSITIVE_INFINITY;
                for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                    if (!isLoop(e) && placed[e.target().index()]) {
                        NodeRealizer s = graph.getNodeRealizer(e.target());
                        before = Math.min(before, alongOf(s) - depthOf(s) / 2.0 - layerDistance - depthOf(r) / 2.0);
                    }
                }
                along = before != Double.POSITIVE_INFINITY ? before : start + depthOf(r) / 2.0;
            }
            // below everything that overlaps the node's stretch of the layer axis
            double across = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < nodes.length; i++) {
                if (!placed[i]) {
                    continue;
                }
                NodeRealizer o = graph.getNodeRealizer(nodes[i]);
                if (Math.abs(alongOf(o) - along) < (depthOf(o) + depthOf(r)) / 2.0) {
                    across = Math.max(across, acrossOf(o) + breadthOf(o) / 2.0 + gap() + breadthOf(r) / 2.0);
                }
            }
            if (across == Double.NEGATIVE_INFINITY) {
                across = 0.0;
            }
            setCenter(r, along, across);
            placed[pick] = true;
            if (start == Double.POSITIVE_INFINITY) {
                start = along - depthOf(r) / 2.0;
            }
            remaining--;
        }
    }

    private static boolean hasPlacedNeighbour(Node3 v, boolean[] placed) {
        for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            if (placed[e.target().index()]) {
                return true;
            }
        }
        for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
            if (placed[e.source().index()]) {
                return true;
            }
        }
        return false;
    }

    // ---- orientation

    private double gap() {
        return Math.max(nodeDistance, edgeDistance);
    }

    private boolean horizontal() {
        return orientation == LEFT_TO_RIGHT || orientation == RIGHT_TO_LEFT;
    }

    private double sign() {
        return orientation == BOTTOM_TO_TOP || orientation == RIGHT_TO_LEFT ? -1.0 : 1.0;
    }

    /** Size of the node along the layer axis. */
    private double depthOf(NodeRealizer r) {
        return horizontal() ? r.getWidth() : r.getHeight();
    }

    /** Size of the node across the layer axis. */
    private double breadthOf(NodeRealizer r) {
        return horizontal() ? r.getHeight() : r.getWidth();
    }

    private double alongOf(NodeRealizer r) {
        return sign() * (horizontal() ? r.getCenterX() : r.getCenterY());
    }

    private double acrossOf(NodeRealizer r) {
        return horizontal() ? r.getCenterY() : r.getCenterX();
    }

    private void setCenter(NodeRealizer r, double along, double across) {
        if (horizontal()) {
            r.setCenter(sign() * along, across);
        } else {
            r.setCenter(across, sign() * along);
        }
    }
}
