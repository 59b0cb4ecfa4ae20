package app.graph.layout2;

import app.layout.BendList;
import app.layout.LayoutAlgorithm;
import app.layout.LayoutGraph;
import app.layout.NodeBounds;
import app.linked.Edge;
import app.linked.Node3;

import java.util.Random;

/**
 * A force-directed (organic) layout: all nodes repel each other, the ends of every edge attract
 * each other, and the nodes move under these forces with a step that cools down, so that edges
 * come close to the preferred length. Edges are drawn straight.
 */
public class ForceLayouter implements LayoutAlgorithm {

    /** Start from random places. */
    public static final byte START_RANDOM = 0;
    /** Start from the places the nodes have. */
    public static final byte START_AS_IS = 1;

    private double preferredEdgeLength = 40.0;
    private byte initialPlacement = START_RANDOM;
    private boolean nodeSizeAware = true;
    private boolean deterministic = false;
    private int iterations = 300;

    public void setPreferredEdgeLength(double length) {
        preferredEdgeLength = length;
    }

    public double getPreferredEdgeLength() {
        return preferredEdgeLength;
    }

    public void setInitialPlacement(byte placement) {
        initialPlacement = placement;
    }

    public byte getInitialPlacement() {
        return initialPlacement;
    }

    /**
     * Whether edge lengths are measured between the borders of the node boxes rather than
     * between their centers. Repulsion always keeps the boxes apart.
     */
    public void setNodeSizeAware(boolean aware) {
        nodeSizeAware = aware;
    }

    public boolean isNodeSizeAware() {
        return nodeSizeAware;
    }

    /**
     * Whether the same graph always gets the same layout (random numbers from a fixed seed).
     */
    public void setDeterministic(boolean deterministic) {
        this.deterministic = deterministic;
    }

    public boolean isDeterministic() {
        return deterministic;
    }

    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    public void doLayout(LayoutGraph graph) {
        Node3[] nodes = graph.getNodeArray();
        Edge[] edges = graph.getEdgeArray();
        int n = nodes.length;
        if (n == 0) {
            return;
        }
        Random random = deterministic ? new Random(n * 31L + edges.length) : new Random();
        double[] x = new double[n];
        double[] y = new double[n];
        double[] radius = new double[n];
        double span = preferredEdgeLength * Math.sqrt(n);
        for (int i = 0; i < n; i++) {
            NodeBounds b = graph.getNodeData(nodes[i]);
            if (initialPlacement == START_AS_IS) {
                // Nodes on the same place are spread a little, or they could not push apart.
                x[i] = b.getX() + b.getWidth() / 2.0 + random.nextDouble() - 0.5;
                y[i] = b.getY() + b.getHeight() / 2.0 + random.nextDouble() - 0.5;
            } else {
                x[i] = random.nextDouble() * span;
                y[i] = random.nextDouble() * span;
            }
            radius[i] = Math.sqrt(b.getWidth() * b.getWidth() + b.getHeight() * b.getHeight()) / 2.0;
        }
        double k = preferredEdgeLength;
        double temperature = span / 10.0 + k;
        double[] dx = new double[n];
        double[] dy = new double[n];
        for (int it = 0; it < iterations; it++) {
            java.util.Arrays.fill(dx, 0);
            java.util.Arrays.fill(dy, 0);
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    double ex = x[i] - x[j];
                    double ey = y[i] - y[j];
                    double d = Math.sqrt(ex * ex + ey * ey);
                    if (d < 1e-6) {
                        ex = random.nextDouble() - 0.5;
                        ey = random.nextDouble() - 0.5;
                        d = Math.sqrt(ex * ex + ey * ey);
                    }
                    double free = Math.max(1.0, d - radius[i] - radius[j]);
                    double f = k * k / free;
                    dx[i] += ex / d * f;
                    dy[i] += ey / d * f;
                    dx[j] -= ex / d * f;
                    dy[j] -= ey / d * f;
                }
            }
            for (int e = 0; e < edges.length; e++) {
                if (edges[e].isSelfLoop()) {
                    continue;
                }
                int s = edges[e].source().index();
                int t = edges[e].target().index();
                double ex = x[s] - x[t];
                double ey = y[s] - y[t];
                double d = Math.sqrt(ex * ex + ey * ey);
                if (d < 1e-6) {
                    continue;
                }
                double free = nodeSizeAware ? Math.max(0.0, d - radius[s] - radius[t]) : d;
                double f = free * free / k;
                dx[s] -= ex / d * f;
                dy[s] -= ey / d * f;
                dx[t] += ex / d * f;
                dy[t] += ey / d * f;
            }
            for (int i = 0; i < n; i++) {
                double d = Math.sqrt(dx[i] * dx[i] + dy[i] * dy[i]);
                if (d > 0) {
                    double step = Math.min(d, temperature);
                    x[i] += dx[i] / d * step;
                    y[i] += dy[i] / d * step;
                }
            }
            temperature = Math.max(0.5, temperature * 0.97);
        }
        // The drawing starts at 0,0.
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            NodeBounds b = graph.getNodeData(nodes[i]);
            minX = Math.min(minX, x[i] - b.getWidth() / 2.0);
            minY = Math.min(minY, y[i] - b.getHeight() / 2.0);
        }
        for (int i = 0; i < n; i++) {
            NodeBounds b = graph.getNodeData(nodes[i]);
            b.setLocation(x[i] - minX - b.getWidth() / 2.0, y[i] - minY - b.getHeight() / 2.0);
        }
        for (int e = 0; e < edges.length; e++) {
            BendList path = graph.getEdgeData(edges[e]);
            path.clear();
        }
    }
}
