package app.layout3;

import app.geom.Point2;
import app.layout.BendList;
import app.linked.Edge;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * The drawing of one edge of a {@link Graph}: its bends, its labels, its line color and the
 * points where it leaves the source and enters the target node, given as offsets from the
 * node centers. An edge that ends at a node connector keeps the connector's key in
 * sourceKey/targetKey. The graph gives every new edge a copy (createCopy) of its factory
 * realizer. As the edge's layout data (BendList) its points are the bends.
 */
public abstract class EdgeRealizer implements BendList {
    /** Key of the source connector, or null when the edge starts at the node center. */
    Object sourceKey;
    /** Key of the target connector, or null when the edge ends at the node center. */
    Object targetKey;

    private Edge edge;
    private Point2 sourcePoint = Point2.ORIGIN;
    private Point2 targetPoint = Point2.ORIGIN;
    private final BendCollection bendList = new BendCollection();
    private final List labels = new ArrayList(1);
    private boolean selected;
    private byte type;
    private Color lineColor = Color.black;
    private AnchorType lineType = AnchorType.SOLID_1;
    private Node2 sourceArrow = Node2.NONE;
    private Node2 targetArrow = Node2.NONE;
    private Rectangle2D bounds;

    protected EdgeRealizer() {
    }

    /**
     * Copies bends, labels, end points, type and color of the other realizer; the copy is not
     * attached to an edge and not selected.
     */
    protected EdgeRealizer(EdgeRealizer other) {
        sourcePoint = other.sourcePoint;
        targetPoint = other.targetPoint;
        type = other.type;
        lineColor = other.lineColor;
        lineType = other.lineType;
        sourceArrow = other.sourceArrow;
        targetArrow = other.targetArrow;
        for (BendIterator bi = other.bends(); bi.hasCurrent(); bi.advance()) {
            bendList.add(new Bend(bi.bend().getX(), bi.bend().getY()));
        }
        for (int i = 0; i < other.labelCount(); i++) {
            EdgeLabel label = (EdgeLabel) other.getLabel(i).clone();
            label.setOwner(this);
            labels.add(label);
        }
    }

    public abstract EdgeRealizer createCopy();

    /**
     * Called by the edge this realizer is given to.
     */
    public void attachTo(Edge edge) {
        this.edge = edge;
        reroute();
    }

    /**
     * Called when the edge leaves its graph.
     */
    public void release() {
        this.edge = null;
        bounds = null;
    }

    public Edge getEdge() {
        return edge;
    }

    /**
     * @return the graph of the edge, or null when the edge is not in a diagram graph
     */
    public Graph getGraph() {
        if (edge == null || !(edge.getGraph() instanceof Graph)) {
            return null;
        }
        return (Graph) edge.getGraph();
    }

    public NodeRealizer getSourceRealizer() {
        return getGraph().getNodeRealizer(edge.source());
    }

    public NodeRealizer getTargetRealizer() {
        return getGraph().getNodeRealizer(edge.target());
    }

    /**
     * Called after the edge was connected to other nodes: the old end offsets belong to the old
     * nodes, so both ends go back to the node centers.
     */
    public void refresh() {
        sourceKey = null;
        targetKey = null;
        sourcePoint = Point2.ORIGIN;
        targetPoint = Point2.ORIGIN;
        reroute();
    }

    /**
     * Computes the bounds of the path again (after a node, connector or bend moved).
     */
    public void reroute() {
        Graph g = getGraph();
        if (g == null) {
            bounds = null;
            return;
        }
        NodeRealizer s = getSourceRealizer();
        NodeRealizer t = getTargetRealizer();
        double sx = s.getCenterX() + sourcePoint.getX();
        double sy = s.getCenterY() + sourcePoint.getY();
        double tx = t.getCenterX() + targetPoint.getX();
        double ty = t.getCenterY() + targetPoint.getY();
        Rectangle2D r = new Rectangle2D.Double(Math.min(sx, tx), Math.min(sy, ty),
                Math.abs(tx - sx), Math.abs(ty - sy));
        for (BendIterator bi = bends(); bi.hasCurrent(); bi.advance()) {
            r.add(bi.bend().getX(), bi.bend().getY());
        }
        bounds = r;
        for (int i = 0; i < labels.size(); i++) {
            getLabel(i).update();
        }
    }

    /**
     * Extends the rectangle by the path of this edge; a rectangle without width is replaced.
     */
    public void addBoundsTo(Rectangle2D r) {
        if (bounds == null) {
            reroute();
        }
        if (bounds == null) {
            return;
        }
        if (r.getWidth() <= 0) {
            r.setRect(bounds);
        } else {
            r.add(bounds);
        }
    }

    /** Source end point as an offset from the center of the source node. */
    public void setSourcePoint(Point2 p) {
        sourcePoint = p;
        reroute();
    }

    /** Target end point as an offset from the center of the target node. */
    public void setTargetPoint(Point2 p) {
        targetPoint = p;
        reroute();
    }

    public BendIterator bends() {
        return bendList.bends();
    }

    public int bendCount() {
        return bendList.size();
    }

    public void removeBend(Bend bend) {
        bendList.remove(bend);
        reroute();
    }

    /** The number of bends (0: a straight edge). */
    public int getSide() {
        return bendList.size();
    }

    public Point2 getPoint(int index) {
        Bend b = (Bend) bendList.valueAt(index);
        return new Point2(b.getX(), b.getY());
    }

    public void setPoint(int index, double x, double y) {
        ((Bend) bendList.valueAt(index)).setLocation(x, y);
        reroute();
    }

    /** Moves all bends by dx, dy. */
    public void setOffset(double dx, double dy) {
        for (BendIterator bi = bends(); bi.hasCurrent(); bi.advance()) {
            bi.bend().moveBy(dx, dy);
        }
        reroute();
    }

    /** Removes all bends. */
    public void clear() {
        bendList.clear();
        reroute();
    }

    public Point2 getSourcePoint() {
        return sourcePoint;
    }

    public Point2 getTargetPoint() {
        return targetPoint;
    }

    /** Appends a bend at the point (the bend next to the target). */
    public void addPoint(Point2 point) {
        bendList.add(new Bend(point.getX(), point.getY()));
        reroute();
    }

    /** Removes the first bend at the point's location. */
    public void removePoint(Point2 point) {
        for (BendIterator bi = bends(); bi.hasCurrent(); bi.advance()) {
            if (bi.bend().getX() == point.getX() && bi.bend().getY() == point.getY()) {
                removeBend(bi.bend());
                return;
            }
        }
    }

    public int labelCount() {
        return labels.size();
    }

    public EdgeLabel getLabel(int i) {
        return (EdgeLabel) labels.get(i);
    }

    public void removeLabel(EdgeLabel label) {
        labels.remove(label);
    }

    /**
     * Sets the text of the first label, creating that label when the edge has none.
     */
    public void setText(String text) {
        if (labels.isEmpty()) {
            EdgeLabel label = new EdgeLabel();
            label.setOwner(this);
            labels.add(label);
        }
        getLabel(0).setText(text);
    }

    /**
     * @return the text of the first label, or "" when the edge has no label
     */
    public String getText() {
        return labels.isEmpty() ? "" : getLabel(0).getText();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** The layer the edge is drawn in (the layer of its node, see NodeRealizer.setLayer). */
    public void setType(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }

    public void setLineColor(Color color) {
        lineColor = color;
    }

    public Color getLineColor() {
        return lineColor;
    }

    /** The stroke (width and dash style) the edge line is drawn with. */
    public void setLineType(AnchorType lineType) {
        this.lineType = lineType;
    }

    public AnchorType getLineType() {
        return lineType;
    }

    /** The arrow head at the source end; Node2.NONE for none. */
    public void setSourceArrow(Node2 arrow) {
        sourceArrow = arrow;
    }

    public Node2 getSourceArrow() {
        return sourceArrow;
    }

    /** The arrow head at the target end; Node2.NONE for none. */
    public void setTargetArrow(Node2 arrow) {
        targetArrow = arrow;
    }

    public Node2 getTargetArrow() {
        return targetArrow;
    }

    /** Absolute source end point, or the offset alone while the edge is not in a graph. */
    double getSourceX() {
        return getGraph() == null ? sourcePoint.getX() : getSourceRealizer().getCenterX() + sourcePoint.getX();
    }

    double getSourceY() {
        return getGraph() == null ? sourcePoint.getY() : getSourceRealizer().getCenterY() + sourcePoint.getY();
    }

    double getTargetX() {
        return getGraph() == null ? targetPoint.getX() : getTargetRealizer().getCenterX() + targetPoint.getX();
    }

    double getTargetY() {
        return getGraph() == null ? targetPoint.getY() : getTargetRealizer().getCenterY() + targetPoint.getY();
    }
}
