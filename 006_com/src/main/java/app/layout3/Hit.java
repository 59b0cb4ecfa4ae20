package app.layout3;

import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;
import app.linked.NodeCursor;

import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * The items of a graph found at one point. The kinds of items are tested in the order given to
 * the constructor; of several items of one kind the one painted last (the topmost) is taken.
 * With firstHitOnly the test stops at the first kind that has an item at the point. A hit node
 * part or connector also gives its node.
 */
public class Hit {

    /** Kind code: the bends of edges. */
    public static final int BEND = 0;
    /** Kind code: the labels of edges. */
    public static final int EDGE_LABEL = 1;
    /** Kind code: the connectors of nodes. */
    public static final int NODE_PORT = 2;
    /** Kind code: the parts (labels) of nodes. */
    public static final int NODE_LABEL = 3;
    /** Kind code: the boxes of nodes. */
    public static final int NODE = 4;
    /** Kind code: the paths of edges. */
    public static final int EDGE = 5;
    /** Kind code: the end points of edges. */
    public static final int EDGE_END = 6;

    /** Distance in view pixels within which a line or a point counts as hit. */
    private static final double TOLERANCE = 3.0;

    private final double x;
    private final double y;
    private Node3 node;
    private Edge edge;
    private Bend bend;
    private EdgeLabel edgeLabel;
    private PortCandidate port;
    private EdgeRealizer2 part;
    private Edge edgeEnd;

    /**
     * Tests all kinds at x,y in the view's graph, with the tolerance shrunk or grown by the
     * view's zoom.
     */
    public Hit(Canvas view, double x, double y, boolean firstHitOnly) {
        this(view, x, y, firstHitOnly, new int[]{BEND, EDGE_LABEL, NODE_PORT, NODE_LABEL, NODE, EDGE_END, EDGE});
    }

    public Hit(Canvas view, double x, double y, boolean firstHitOnly, int... kinds) {
        this(view.getGraph(), x, y, firstHitOnly, TOLERANCE / view.getZoom(), kinds);
    }

    public Hit(Graph graph, double x, double y, boolean firstHitOnly, int... kinds) {
        this(graph, x, y, firstHitOnly, TOLERANCE, kinds);
    }

    private Hit(Graph graph, double x, double y, boolean firstHitOnly, double tolerance, int[] kinds) {
        this.x = x;
        this.y = y;
        for (int i = 0; i < kinds.length; i++) {
            if (test(graph, kinds[i], tolerance) && firstHitOnly) {
                break;
            }
        }
    }

    private boolean test(Graph graph, int kind, double tolerance) {
        switch (kind) {
            case NODE:
                for (NodeCursor nc = graph.nodes(); nc.hasCurrent(); nc.advance()) {
                    NodeRealizer r = graph.getNodeRealizer(nc.node());
                    if (r.isVisible() && r.containsPoint(x, y)) {
                        node = nc.node();
                    }
                }
                return node != null;
            case NODE_LABEL:
                for (NodeCursor nc = graph.nodes(); nc.hasCurrent(); nc.advance()) {
                    NodeRealizer r = graph.getNodeRealizer(nc.node());
                    for (int i = 0; i < r.getPartCount(); i++) {
                        Rectangle2D b = new Rectangle2D.Double(0, 0, -1, -1);
                        r.getPart(i).expandBounds(b);
                        if (b.getWidth() >= 0 && b.contains(x, y)) {
                            part = r.getPart(i);
                        }
                    }
                }
                // A part lies on its node, so the node counts as hit too.
                if (part != null && node == null) {
                    node = part.getNode();
                }
                return part != null;
            case NODE_PORT:
                for (NodeCursor nc = graph.nodes(); nc.hasCurrent(); nc.advance()) {
                    NodeRealizer r = graph.getNodeRealizer(nc.node());
                    for (int i = 0; i < r.getConnectorCount(); i++) {
                        if (r.getConnector(i).containsPoint(x, y)) {
                            port = r.getConnector(i);
                        }
                    }
                }
                if (port != null && node == null) {
                    node = port.getNode();
                }
                return port != null;
            case BEND:
                for (EdgeCursor ec = graph.edges(); ec.hasCurrent(); ec.advance()) {
                    for (BendIterator bi = graph.getEdgeRealizer(ec.edge()).bends(); bi.hasCurrent(); bi.advance()) {
                        Bend b = bi.bend();
                        if (Math.abs(b.getX() - x) <= tolerance && Math.abs(b.getY() - y) <= tolerance) {
                            bend = b;
                        }
                    }
                }
                return bend != null;
            case EDGE_LABEL:
                for (EdgeCursor ec = graph.edges(); ec.hasCurrent(); ec.advance()) {
                    EdgeRealizer er = graph.getEdgeRealizer(ec.edge());
                    for (int i = 0; i < er.labelCount(); i++) {
                        if (er.getLabel(i).containsPoint(x, y)) {
                            edgeLabel = er.getLabel(i);
                        }
                    }
                }
                return edgeLabel != null;
            case EDGE_END:
                for (EdgeCursor ec = graph.edges(); ec.hasCurrent(); ec.advance()) {
                    EdgeRealizer er = graph.getEdgeRealizer(ec.edge());
                    if (near(er.getSourceX(), er.getSourceY(), tolerance)
                            || near(er.getTargetX(), er.getTargetY(), tolerance)) {
                        edgeEnd = ec.edge();
                    }
                }
                return edgeEnd != null;
            case EDGE:
                for (EdgeCursor ec = graph.edges(); ec.hasCurrent(); ec.advance()) {
                    if (onPath(graph.getEdgeRealizer(ec.edge()), tolerance)) {
                        edge = ec.edge();
                    }
                }
                return edge != null;
            default:
                return false;
        }
    }

    private boolean near(double px, double py, double tolerance) {
        return Math.abs(px - x) <= tolerance && Math.abs(py - y) <= tolerance;
    }

    /**
     * Walks the path from the source end through the bends to the target end.
     */
    private boolean onPath(EdgeRealizer er, double tolerance) {
        double px = er.getSourceX();
        double py = er.getSourceY();
        for (BendIterator bi = er.bends(); bi.hasCurrent(); bi.advance()) {
            Bend b = bi.bend();
            if (Line2D.ptSegDist(px, py, b.getX(), b.getY(), x, y) <= tolerance) {
                return true;
            }
            px = b.getX();
            py = b.getY();
        }
        return Line2D.ptSegDist(px, py, er.getTargetX(), er.getTargetY(), x, y) <= tolerance;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /**
     * @return the node hit, or null
     */
    public Node3 getNode() {
        return node;
    }

    /**
     * @return the edge whose path was hit, or null
     */
    public Edge getEdge() {
        return edge;
    }

    /**
     * @return the edge one of whose end points was hit, or null
     */
    public Edge getEdgeEnd() {
        return edgeEnd;
    }

    public Bend getBend() {
        return bend;
    }

    public EdgeLabel getLabel() {
        return edgeLabel;
    }

    public PortCandidate getPort() {
        return port;
    }

    public EdgeRealizer2 getPart() {
        return part;
    }

    public boolean isNodeHit() {
        return node != null;
    }

    public boolean isEdgeHit() {
        return edge != null;
    }
}
