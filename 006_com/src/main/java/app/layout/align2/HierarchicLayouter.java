package app.layout.align2;

import app.geom.Point2;
import app.layout.BendList;
import app.layout.LayoutAlgorithm;
import app.layout.LayoutGraph;
import app.layout.NodeBounds;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A layered layout: cycles are broken by turning DFS back edges around, nodes are put on layers
 * by longest paths, long edges get a dummy node on every layer they cross, the order within the
 * layers is improved by barycenter sweeps, and the positions along the layers are pulled towards
 * the neighbors while keeping the minimal distances. The edges bend at their dummy nodes.
 */
public class HierarchicLayouter implements LayoutAlgorithm {

    /** Layers run from top to bottom. */
    public static final byte TOP_TO_BOTTOM = 0;
    /** Layers run from left to right. */
    public static final byte LEFT_TO_RIGHT = 1;

    /** Sources on the first layer, every node as high as its longest incoming path allows. */
    public static final byte LAYERING_FROM_SOURCES = 0;
    /** Sinks on the last layer, every node as low as its longest outgoing path allows. */
    public static final byte LAYERING_FROM_SINKS = 1;

    private static final int SWEEPS = 4;
    private static final int POSITION_ROUNDS = 8;

    private double minimalLayerDistance = 20.0;
    private double minimalNodeDistance = 10.0;
    private double minimalEdgeDistance = 10.0;
    private byte layeringStrategy = LAYERING_FROM_SOURCES;
    private byte orientation = TOP_TO_BOTTOM;

    public void setMinimalLayerDistance(double d) {
        minimalLayerDistance = d;
    }

    public double getMinimalLayerDistance() {
        return minimalLayerDistance;
    }

    public void setMinimalNodeDistance(double d) {
        minimalNodeDistance = d;
    }

    public double getMinimalNodeDistance() {
        return minimalNodeDistance;
    }

    public void setMinimalEdgeDistance(double d) {
        minimalEdgeDistance = d;
    }

    public double getMinimalEdgeDistance() {
        return minimalEdgeDistance;
    }

    public void setLayeringStrategy(byte strategy) {
        layeringStrategy = strategy;
    }

    public byte getLayeringStrategy() {
        return layeringStrategy;
    }

    public void setOrientation(byte orientation) {
        this.orientation = orientation;
    }

    public byte getOrientation() {
        return orientation;
    }

    public void doLayout(LayoutGraph graph) {
        Node3[] nodes = graph.getNodeArray();
        Edge[] edges = graph.getEdgeArray();
        int n = nodes.length;
        if (n == 0) {
            return;
        }
        boolean vertical = orientation != LEFT_TO_RIGHT;

        // 1. break cycles: edges that close a cycle in a DFS are walked backwards
        boolean[] reversed = new boolean[edges.length];
        int[] state = new int[n];
        for (int i = 0; i < n; i++) {
            if (state[i] == 0) {
                dfs(nodes[i], state, reversed);
            }
        }

        // 2. layers by longest paths
        int[] layer = new int[n];
        assignLayers(nodes, edges, reversed, layer);

        // 3. virtual graph: real nodes 0..n-1, then a dummy for every layer a long edge crosses
        List layerOf = new ArrayList();
        List along = new ArrayList(); // size along the layer
        List across = new ArrayList(); // size across the layer
        List up = new ArrayList(); // int lists of upper neighbors
        for (int i = 0; i < n; i++) {
            NodeBounds b = graph.getNodeData(nodes[i]);
            layerOf.add(Integer.valueOf(layer[i]));
            along.add(Double.valueOf(vertical ? b.getWidth() : b.getHeight()));
            across.add(Double.valueOf(vertical ? b.getHeight() : b.getWidth()));
            up.add(new ArrayList());
        }
        int[][] chains = new int[edges.length][];
        for (int k = 0; k < edges.length; k++) {
            Edge e = edges[k];
            if (e.isSelfLoop()) {
                continue;
            }
            int s = (reversed[k] ? e.target() : e.source()).index();
            int t = (reversed[k] ? e.source() : e.target()).index();
            int span = layer[t] - layer[s];
            chains[k] = new int[Math.max(0, span - 1)];
            int prev = s;
            for (int l = 1; l < span; l++) {
                int d = layerOf.size();
                layerOf.add(Integer.valueOf(layer[s] + l));
                along.add(Double.valueOf(0.0));
                across.add(Double.valueOf(0.0));
                List u = new ArrayList();
                u.add(Integer.valueOf(prev));
                up.add(u);
                chains[k][l - 1] = d;
                prev = d;
            }
            ((List) up.get(t)).add(Integer.valueOf(prev));
        }
        int total = layerOf.size();
        List down = new ArrayList(total);
        for (int v = 0; v < total; v++) {
            down.add(new ArrayList());
        }
        for (int v = 0; v < total; v++) {
            List u = (List) up.get(v);
            for (int j = 0; j < u.size(); j++) {
                ((List) down.get(((Integer) u.get(j)).intValue())).add(Integer.valueOf(v));
            }
        }
        int layerCount = 0;
        for (int v = 0; v < total; v++) {
            layerCount = Math.max(layerCount, ((Integer) layerOf.get(v)).intValue() + 1);
        }
        List[] layers = new List[layerCount];
        for (int l = 0; l < layerCount; l++) {
            layers[l] = new ArrayList();
        }
        for (int v = 0; v < total; v++) {
            layers[((Integer) layerOf.get(v)).intValue()].add(Integer.valueOf(v));
        }

        // 4. order within the layers: barycenter sweeps down and up
        double[] pos = new double[total];
        for (int l = 0; l < layerCount; l++) {
            setPositions(layers[l], pos);
        }
        for (int s = 0; s < SWEEPS; s++) {
            for (int l = 1; l < layerCount; l++) {
                sortByBarycenter(layers[l], up, pos);
            }
            for (int l = layerCount - 2; l >= 0; l--) {
                sortByBarycenter(layers[l], down, pos);
            }
        }

        // 5. coordinates along the layers
        double[] center = new double[total];
        for (int l = 0; l < layerCount; l++) {
            double x = 0;
            for (int j = 0; j < layers[l].size(); j++) {
                int v = ((Integer) layers[l].get(j)).intValue();
                if (j > 0) {
                    x += separation(((Integer) layers[l].get(j - 1)).intValue(), v, n, along);
                }
                center[v] = x;
            }
        }
        for (int r = 0; r < POSITION_ROUNDS; r++) {
            boolean downwards = r % 2 == 0;
            for (int k = 0; k < layerCount; k++) {
                int l = downwards ? k : layerCount - 1 - k;
                placeLayer(layers[l], downwards ? up : down, center, n, along);
            }
        }

        // The drawing starts at 0 along the layers.
        double min = Double.POSITIVE_INFINITY;
        for (int v = 0; v < total; v++) {
            min = Math.min(min, center[v] - ((Double) along.get(v)).doubleValue() / 2.0);
        }
        for (int v = 0; v < total; v++) {
            center[v] -= min;
        }

        // 6. coordinates across the layers
        double[] layerStart = new double[layerCount];
        double[] layerSize = new double[layerCount];
        for (int v = 0; v < total; v++) {
            int l = ((Integer) layerOf.get(v)).intValue();
            layerSize[l] = Math.max(layerSize[l], ((Double) across.get(v)).doubleValue());
        }
        for (int l = 1; l < layerCount; l++) {
            layerStart[l] = layerStart[l - 1] + layerSize[l - 1] + minimalLayerDistance;
        }

        for (int i = 0; i < n; i++) {
            NodeBounds b = graph.getNodeData(nodes[i]);
            double c = layerStart[layer[i]] + layerSize[layer[i]] / 2.0;
            if (vertical) {
                b.setLocation(center[i] - b.getWidth() / 2.0, c - b.getHeight() / 2.0);
            } else {
                b.setLocation(c - b.getWidth() / 2.0, center[i] - b.getHeight() / 2.0);
            }
        }
        for (int k = 0; k < edges.length; k++) {
            BendList path = graph.getEdgeData(edges[k]);
            path.clear();
            if (chains[k] == null) {
                continue;
            }
            int[] chain = chains[k].clone();
            if (reversed[k]) {
                reverse(chain);
            }
            for (int j = 0; j < chain.length; j++) {
                int d = chain[j];
                int l = ((Integer) layerOf.get(d)).intValue();
                double c = layerStart[l] + layerSize[l] / 2.0;
                path.addPoint(vertical ? new Point2(center[d], c) : new Point2(c, center[d]));
            }
        }
    }

    private static void dfs(Node3 v, int[] state, boolean[] reversed) {
        state[v.index()] = 1;
        for (EdgeCursor ec = v.outEdges(); ec.hasCurrent(); ec.advance()) {
            Edge e = ec.edge();
            Node3 w = e.target();
            if (state[w.index()] == 1) {
                if (w != v) {
                    reversed[e.index()] = true;
                }
            } else if (state[w.index()] == 0) {
                dfs(w, state, reversed);
            }
        }
        state[v.index()] = 2;
    }

    private void assignLayers(Node3[] nodes, Edge[] edges, boolean[] reversed, int[] layer) {
        int n = nodes.length;
        boolean fromSinks = layeringStrategy == LAYERING_FROM_SINKS;
        int[] pending = new int[n];
        for (int k = 0; k < edges.length; k++) {
            if (edges[k].isSelfLoop()) {
                continue;
            }
            Node3 head = reversed[k] != fromSinks ? edges[k].target() : edges[k].source();
            pending[head == edges[k].source() ? edges[k].target().index() : edges[k].source().index()]++;
        }
        int[] queue = new int[n];
        int qh = 0;
        int qt = 0;
        for (int i = 0; i < n; i++) {
            if (pending[i] == 0) {
                queue[qt++] = i;
            }
        }
        int max = 0;
        while (qh < qt) {
            int v = queue[qh++];
            max = Math.max(max, layer[v]);
            for (EdgeCursor ec = nodes[v].edges(); ec.hasCurrent(); ec.advance()) {
                Edge e = ec.edge();
                if (e.isSelfLoop()) {
                    continue;
                }
                Node3 head = reversed[e.index()] != fromSinks ? e.target() : e.source();
                if (head.index() != v) {
                    continue;
                }
                int w = e.opposite(nodes[v]).index();
                layer[w] = Math.max(layer[w], layer[v] + 1);
                if (--pending[w] == 0) {
                    queue[qt++] = w;
                }
            }
        }
        if (fromSinks) {
            for (int i = 0; i < n; i++) {
                layer[i] = max - layer[i];
            }
        }
    }

    private static void setPositions(List layer, double[] pos) {
        for (int j = 0; j < layer.size(); j++) {
            pos[((Integer) layer.get(j)).intValue()] = j;
        }
    }

    private static void sortByBarycenter(List layer, List neighbors, double[] pos) {
        final double[] key = new double[layer.size()];
        Integer[] order = new Integer[layer.size()];
        for (int j = 0; j < layer.size(); j++) {
            int v = ((Integer) layer.get(j)).intValue();
            List nb = (List) neighbors.get(v);
            double sum = 0;
            for (int i = 0; i < nb.size(); i++) {
                sum += pos[((Integer) nb.get(i)).intValue()];
            }
            // A node without neighbors on that side keeps its place.
            key[j] = nb.isEmpty() ? pos[v] : sum / nb.size();
            order[j] = Integer.valueOf(j);
        }
        Arrays.sort(order, new java.util.Comparator() {
            public int compare(Object a, Object b) {
                return Double.compare(key[((Integer) a).intValue()], key[((Integer) b).intValue()]);
            }
        });
        List sorted = new ArrayList(layer.size());
        for (int j = 0; j < order.length; j++) {
            sorted.add(layer.get(order[j].intValue()));
        }
        layer.clear();
        layer.addAll(sorted);
        setPositions(layer, pos);
    }

    /**
     * Distance between the centers of two neighbors on a layer: half of each size plus the node
     * distance between real nodes, the edge distance between dummies, and their mean otherwise.
     */
    private double separation(int left, int right, int realCount, List along) {
        double gap;
        if (left < realCount && right < realCount) {
            gap = minimalNodeDistance;
        } else if (left >= realCount && right >= realCount) {
            gap = minimalEdgeDistance;
        } else {
            gap = (minimalNodeDistance + minimalEdgeDistance) / 2.0;
        }
        return (((Double) along.get(left)).doubleValue() + ((Double) along.get(right)).doubleValue()) / 2.0 + gap;
    }

    /**
     * Pulls the nodes of a layer towards the mean position of their neighbors on the other side:
     * packed left to right with the minimal separations, then shifted as a whole by the mean of
     * the remaining pulls.
     */
    private void placeLayer(List layer, List neighbors, double[] center, int realCount, List along) {
        int size = layer.size();
        if (size == 0) {
            return;
        }
        double[] wanted = new double[size];
        for (int j = 0; j < size; j++) {
            int v = ((Integer) layer.get(j)).intValue();
            List nb = (List) neighbors.get(v);
            if (nb.isEmpty()) {
                wanted[j] = center[v];
            } else {
                double sum = 0;
                for (int i = 0; i < nb.size(); i++) {
                    sum += center[((Integer) nb.get(i)).intValue()];
                }
                wanted[j] = sum / nb.size();
            }
        }
        double[] placed = new double[size];
        for (int j = 0; j < size; j++) {
            placed[j] = wanted[j];
            if (j > 0) {
                int prev = ((Integer) layer.get(j - 1)).intValue();
                int v = ((Integer) layer.get(j)).intValue();
                placed[j] = Math.max(placed[j], placed[j - 1] + separation(prev, v, realCount, along));
            }
        }
        double shift = 0;
        for (int j = 0; j < size; j++) {
            shift += wanted[j] - placed[j];
        }
        shift /= size;
        for (int j = 0; j < size; j++) {
            center[((Integer) layer.get(j)).intValue()] = placed[j] + shift;
        }
    }

    private static void reverse(int[] a) {
        for (int i = 0, j = a.length - 1; i < j; i++, j--) {
            int t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }
}
