package graph.layout.directed;

import app.geom.Point2;
import app.layout.BendList;
import app.layout.LayoutAlgorithm;
import app.layout.LayoutGraph;
import app.layout.NodeBounds;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;

/**
 * An orthogonal grid layout: the nodes are taken in breadth-first order from the node with most
 * edges and put into the cells of a square grid, row by row, with their centers on multiples of
 * the grid spacing; every edge runs horizontally from its source and then vertically into its
 * target, so it has at most one bend.
 */
public class OrthogonalLayouter implements LayoutAlgorithm {

    /** Every column is as wide as its widest node, every row as high as its highest. */
    public static final byte STYLE_NORMAL = 0;
    /** All cells are as large as the largest node. */
    public static final byte STYLE_UNIFORM = 1;

    private int grid = 20;
    private byte layoutStyle = STYLE_NORMAL;
    private double cellGap = 30.0;

    /**
     * @param grid the spacing of the grid the node centers snap to (at least 1)
     */
    public void setGrid(int grid) {
        this.grid = Math.max(1, grid);
    }

    public int getGrid() {
        return grid;
    }

    public void setLayoutStyle(byte style) {
        layoutStyle = style;
    }

    public byte getLayoutStyle() {
        return layoutStyle;
    }

    public void doLayout(LayoutGraph graph) {
        Node3[] nodes = graph.getNodeArray();
        int n = nodes.length;
        if (n == 0) {
            return;
        }
        Node3[] order = breadthFirstOrder(nodes);
        int columns = (int) Math.ceil(Math.sqrt(n));
        int rows = (n + columns - 1) / columns;
        double[] colWidth = new double[columns];
        double[] rowHeight = new double[rows];
        double maxW = 0;
        double maxH = 0;
        for (int i = 0; i < n; i++) {
            NodeBounds b = graph.getNodeData(order[i]);
            colWidth[i % columns] = Math.max(colWidth[i % columns], b.getWidth());
            rowHeight[i / columns] = Math.max(rowHeight[i / columns], b.getHeight());
            maxW = Math.max(maxW, b.getWidth());
            maxH = Math.max(maxH, b.getHeight());
        }
        if (layoutStyle == STYLE_UNIFORM) {
            java.util.Arrays.fill(colWidth, maxW);
            java.util.Arrays.fill(rowHeight, maxH);
        }
        double[] colCenter = new double[columns];
        double[] rowCenter = new double[rows];
        double pos = 0;
        for (int c = 0; c < columns; c++) {
            colCenter[c] = snap(pos + colWidth[c] / 2.0);
            pos = colCenter[c] + colWidth[c] / 2.0 + cellGap;
        }
        pos = 0;
        for (int r = 0; r < rows; r++) {
            rowCenter[r] = snap(pos + rowHeight[r] / 2.0);
            pos = rowCenter[r] + rowHeight[r] / 2.0 + cellGap;
        }
        for (int i = 0; i < n; i++) {
            NodeBounds b = graph.getNodeData(order[i]);
            b.setLocation(colCenter[i % columns] - b.getWidth() / 2.0, rowCenter[i / columns] - b.getHeight() / 2.0);
        }
        Edge[] edges = graph.getEdgeArray();
        for (int e = 0; e < edges.length; e++) {
            BendList path = graph.getEdgeData(edges[e]);
            path.clear();
            if (edges[e].isSelfLoop()) {
                continue;
            }
            NodeBounds s = graph.getNodeData(edges[e].source());
            NodeBounds t = graph.getNodeData(edges[e].target());
            double sx = s.getX() + s.getWidth() / 2.0;
            double sy = s.getY() + s.getHeight() / 2.0;
            double tx = t.getX() + t.getWidth() / 2.0;
            double ty = t.getY() + t.getHeight() / 2.0;
            if (sx != tx && sy != ty) {
                path.addPoint(new Point2(tx, sy));
            }
        }
    }

    private double snap(double v) {
        return Math.ceil(v / grid) * grid;
    }

    private static Node3[] breadthFirstOrder(Node3[] nodes) {
        int n = nodes.length;
        Node3[] order = new Node3[n];
        boolean[] seen = new boolean[n];
        int count = 0;
        while (count < n) {
            Node3 start = null;
            for (int i = 0; i < n; i++) {
                if (!seen[i] && (start == null || nodes[i].degree() > start.degree())) {
                    start = nodes[i];
                }
            }
            int head = count;
            order[count++] = start;
            seen[start.index()] = true;
            while (head < count) {
                Node3 v = order[head++];
                for (EdgeCursor ec = v.edges(); ec.hasCurrent(); ec.advance()) {
                    Node3 w = ec.edge().opposite(v);
                    if (!seen[w.index()]) {
                        seen[w.index()] = true;
                        order[count++] = w;
                    }
                }
            }
        }
        return order;
    }
}
