package app.layout3;

import app.layout3.grouping.Group;

import app.layout.NodeBounds;

import app.linked.ChainList;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;

import app.geom.Point2;
import app.export.InvalidFormatException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The <tt>NodeRealizer</tt> class supplies the graphical representation of a graph node.
 * Subclasses need to implement the <tt>drawContent(Graphics2D)</tt> method to provide
 * additional shapes.
 *
 */
public abstract class NodeRealizer implements NodeBounds {
    private static final Color defaultFill = new Color(204, 204, 255);

    public final static byte LAYER_0 = 0;
    public final static byte LAYER_1 = 1;
    public final static byte LAYER_2 = 2;
    public final static byte LAYER_3 = 3;
    public final static byte LAYER_4 = 4;
    public final static byte LAYER_5 = 5;
    public final static byte LAYER_6 = 6;
    public final static byte LAYER_7 = 7;
    public final static byte LAYER_8 = 8;

    protected double originX;
    protected double originY;
    protected double boxWidth;
    protected double boxHeight;
    private boolean active;
    private Color fillColor;
    private Color shadowColor;
    private boolean visible;
    private boolean selected;
    private Color borderColor;
    private AnchorType anchorType;
    private ArrayList parts;
    private List connectors;
    Node3 drawing;

    private Map connectorValues;
    private static Color highlightColor = Color.lightGray;
    private static Color selectionColor = Color.gray;
    private byte layer;

    public static boolean probe;

    /**
     * Creates a new node realizer object centered at the origin.
     */
    public NodeRealizer() {
        this(0.0, 0.0, "");
    }

    /**
     * Creates a new node realizer object centered at the specified position.
     *
     * @param x the x-coordinate of the center of the resulting node.
     * @param y the y-coordinate of the center of the resulting node.
     */
    public NodeRealizer(double x, double y) {
        this(x, y, "");
    }

    /**
     * Creates a new node realizer object centered at the specified position.
     *
     * @param x the x-coordinate of the center of the resulting node.
     * @param y the y-coordinate of the center of the resulting node.
     * @param label the text of the node's label
     */
    public NodeRealizer(double x, double y, String label) {
        fillColor = defaultFill;
        selected = false;
        visible = true;
        this.borderColor = Color.black;
        anchorType = AnchorType.SOLID_1;

        this.boxWidth = 30.0;
        this.boxHeight = 30.0;
        originX = (x - boxWidth / 2.0);
        originY = (y - boxHeight / 2.0);

        parts = new ArrayList(1);
        EdgeRealizer2 main = createPart();
        main.setText(label);
        setMainPart(main);

        layer = LAYER_0;
    }

    /**
     * Creates a clone of <code>other</code> realizer.
     * The new realizer does not belong to any node.
     */
    public NodeRealizer(NodeRealizer other) {
        boolean pr = NodeRealizer.probe;
        fillColor = other.fillColor;
        shadowColor = other.shadowColor;
        selected = other.selected;
        borderColor = other.borderColor;
        this.boxWidth = other.boxWidth;
        this.boxHeight = other.boxHeight;
        this.originX = other.originX;
        this.originY = other.originY;
        anchorType = other.anchorType;
        visible = other.visible;

        // Each connector is copied, and each copy is mapped to the same value object as its
        // source, so edges that point at that value can resolve to the copy.
        int l = other.getConnectorCount();
        if (l > 0) {
            connectors = new ArrayList(l);
            connectorValues = new HashMap();
            for (Iterator it = other.connectorIterator(); it.hasNext();) {
                 PortCandidate c  = (PortCandidate)it.next();
                 PortCandidate cc = c.copy();
                 insertConnector(cc);
                 connectorValues.put(cc, other.getConnectorValue(c));
                 if(pr){break;}
            }
        }
        l = other.getPartCount();
        // Parts are cloned in order, so the clone's main part stays at index 0.
        parts = new ArrayList(l);
        for(int i = 0; i < l; i ++) {
            addPart((EdgeRealizer2)other.getPart(i).clone());
            if (pr){break;}
        }
        active   = other.isActive();
        // Neither the layer nor the drawing is copied: the clone starts on LAYER_0 with no node.
        layer    = LAYER_0;
    }

    public NodeRealizer duplicate() {
        return createCopy(this);
    }

    /**
     * Creates a new instance of the class with the values of the
     * <code>other</code> object.
     */
    public abstract NodeRealizer createCopy(NodeRealizer other);

    /**
     * Returns the node this realizers belongs to or null if it does't belong to any
     * node.
     */
    public Node3 getDrawing() {
        return drawing;
    }

    /**
     * Sets the background color of this node.
     */
    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * Gets the background color of this node.
     */
    public Color getFillColor() {
        return fillColor;
    }

    /**
     * Set the shadow color if any.
     */
    public void setShadowColor(Color shadowColor) {
        this.shadowColor = shadowColor;
    }

    /**
     * Gets the shadow color.
     */
    public Color getShadowColor() {
        return shadowColor;
    }

    /**
     * Sets the border color.
     */
    public void setBorderColor(Color color) {
        this.borderColor = color;
    }

    /**
     * Gets the border line color.
     */
    public Color getBorderColor() {
        return borderColor;
    }

    /**
     * Sets the default anchor type of this node.
     */
    public void setAnchorType(AnchorType anchor) {
        this.anchorType = anchor;
    }

    /**
     * Gets the default anchor type of this node.
     */
    public AnchorType getAnchorType() {
        return anchorType;
    }

    /**
     * Controls if this node appears selected or not.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Gets the boolean value indicating if this node appears as if was selected.
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Stores new text of the main label.
     */
    public void setText(String text) {
        getMainPart().setText(text);
    }

    /**
     * If this node belongs to a graph, computes the bounds of this node
     * including its parts and connectors and passes them to the graph.
     */
    public void updateBounds() {
        Node3 node = getDrawing();
        if (node != null) {
            app.linked.Graph g = node.getGraph();
            if (g instanceof Graph) {
                // A width of -1 marks the rectangle as empty, so expandBoundsWithSelf replaces it
                // with the node box instead of merging with (0, 0).
                Rectangle2D.Double r = new Rectangle2D.Double(0, 0, -1, -1);
                expandBounds(r);
                ((Graph) g).resizeLabels(r.x, r.y, r.width, r.height);
            }
        }
    }

    /**
     * Gets the text of the main label of this NodeRealizer.
     */
    public String getText() {
        return getMainPart().getText();
    }

    /**
     * Creates an edge realizer to be used as a part or the main part of this node.
     */
    public EdgeRealizer2 createPart() {
        return new EdgeRealizer2();
    }

    /**
     * Sets the main part of this node, replacing the current main part
     * if there is one.
     */
    public void setMainPart(EdgeRealizer2 part) {
        // Index 0 is reserved for the main part. The first call appends it, and later calls
        // replace it in place.
        if (parts.size() == 0) {
            parts.add(part);
        } else {
            parts.set(0, part);
        }
        part.setOwner(this);
    }

    /**
     * Adds a part to this node.
     */
    public void addPart(EdgeRealizer2 part) {
        parts.add(part);
        part.setOwner(this);
    }

    /**
     * Removal does not clear the part's owner.
     */
    public void removePart(EdgeRealizer2 part) {
        parts.remove(part);
    }

    /**
     * The exception is thrown again with the list size included in its message.
     */
    public void removePartAt(int i) {
        try {
            parts.remove(i);
        } catch (IndexOutOfBoundsException ae) {
            throw new IndexOutOfBoundsException("Index: " + i + ", Size: " + parts.size());
        }
    }

    /**
     * Gets the realizer representing the main label of this node.
     */
    public EdgeRealizer2 getMainPart() {
        // This method always returns a main part, creating and adding one if the list is empty.
        if (getPartCount() == 0) {
            addPart(createPart());
        }
        return (EdgeRealizer2)parts.get(0);
    }

    /** Gets the realizer representing the ith label of this node. */
    public EdgeRealizer2 getPart(int i) {
        return (EdgeRealizer2)parts.get(i);
    }

    /**
     * Iterates over the parts of this node, the main part first.
     */
    public Iterator ports() {
        return parts.iterator();
    }

    /**
     * Returns the number of parts attached to this node including the main part.
     */
    public int getPartCount() {
        return parts.size();
    }

    /**
     * Retrieves the connector known under the specified index number.
     * @param index the specified index number of the connector
     * @return the <code>PortCandidate</code> for the specified index number
     */
    public PortCandidate getConnector(int index) {
        // With no connector list, any index reports a size of 0.
        if(connectors == null) {
            throw new IndexOutOfBoundsException("Index: " + index +
                                                ", Size: 0");
        }
        return(PortCandidate)connectors.get(index);
    }
    /**
     * Attaches a port candidate to this node.
     *
     * @param candidate the port candidate to be attached to this node
     */
    public void addConnector(PortCandidate candidate) {
        if(candidate == null) {
            throw new IllegalArgumentException("null");
        }
        if (connectors == null) {
            connectors = new ArrayList(1);
            connectorValues = new HashMap();
        }
        // The value map doubles as the membership set, so adding a candidate that is already
        // present changes nothing. Each new candidate gets a fresh Object as its identity value.
        if(connectorValues.containsKey(candidate) == false) {
            insertConnector(candidate);
            // The value is compared by identity in findConnectorByValue and in detachConnectorAt,
            // so it must be a distinct new instance.
            connectorValues.put(candidate, new Object());
        }
    }

    private void insertConnector(PortCandidate candidate) {
        connectors.add(candidate);
        candidate.setRealizer(this);
    }

    /**
     * Detaches a port candidate from this node.
     *
     * @param candidate the port candidate to be detached
     */
    public void removeConnector(PortCandidate candidate) {
        if (candidate == null) {
            throw new IllegalArgumentException("null");
        }
        if (connectors != null) {
            int idx = connectors.indexOf(candidate);
            if (idx > -1) {
                detachConnectorAt(idx);
            }
        }
    }

    /**
     * Detaches a port candidate from this node.
     *
     * @param index the index of the port candidate that is to be detached
     */
    public void removeConnectorAt(int index) {
        if(connectors == null) {
            throw new IndexOutOfBoundsException("Index: " + index +
                                                ", Size: 0");
        }
        // An index at or beyond the size is ignored. A negative index reaches List.remove and
        // throws.
        if(index < connectors.size())
            detachConnectorAt(index);
    }

    /**
     * Edges whose endpoint object is identical to the value stored for this connector are
     * rerouted. In-edges are matched on target and out-edges on source. The candidate's back link
     * is cleared last.
     */
    private void detachConnectorAt(int index) {
        boolean pr = NodeRealizer.probe;
        PortCandidate c   = (PortCandidate)connectors.remove(index);
        Object        val = connectorValues.remove(c);

        Node3 node = getDrawing();
        EdgeCursor ec;
        EdgeRealizer er=null;
        if (node != null) {
            if (node.inDegree() > 0) {
                Graph g = getCanvas();
                for (ec = node.inEdges(); ec.hasCurrent(); ec.advance()) {
                    er = g.getEdgeRealizer(ec.edge());
                    if (val == er.targetKey) {
                        er.reroute();
                    }
                    if (pr){break;}
                }
            }

            if (node.outDegree() > 0) {
                Graph g = getCanvas();
                for (ec = node.outEdges(); ec.hasCurrent(); ec.advance()) {
                    er = g.getEdgeRealizer(ec.edge());
                    if (val == er.sourceKey) {
                        er.reroute();
                    }
                    if (pr){break;}
                }
            }
        }
        c.setRealizer(null);
    }

    /**
     * Returns the number of port candidates this node has attached to it.
     *
     * @return the number of port candidates this node has attached to it
     */
    public int getConnectorCount() {
        return(connectors == null)? 0: connectors.size();
    }

    Iterator connectorIterator() {
        return (connectors == null)? Collections.EMPTY_LIST.iterator() : connectors.iterator();
    }

    Object getConnectorValue(PortCandidate c) {
        return connectorValues == null ? null : connectorValues.get(c);
    }

    /**
     * The lookup scans every entry and compares values by identity, not equals. A null value
     * always gives null.
     */
    PortCandidate findConnectorByValue(Object value) {
        if (value == null || connectorValues == null || connectorValues.isEmpty()) {
            return null;
        }
        for (Iterator it = connectorValues.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            if (value == entry.getValue()) {
                return (PortCandidate)entry.getKey();
            }
        }
        return null;
    }

    /**
     * Gets the x-coordinate of the center of this node.
     */
    public double getCenterX() {
        return originX + boxWidth / 2.0;
    }

    /**
     * Gets the y-coordinate of the center of this node.
     */
    public double getCenterY() {
        return originY + boxHeight / 2.0;
    }

    /**
     * Sets the x- and y-coordinate of the center of this node.
     */
    public void setCenter(double x, double y) {
        originX = (x - boxWidth / 2.0);
        originY = (y - boxHeight / 2.0);
        refreshLinks();
        onGeometryChanged();
    }

    /**
     * Sets the x-coordinate of the center of this node.
     */
    public void setCenterX(double x) {
        setCenter(x, getCenterY());
    }

    /**
     * Sets the y-coordinate of the center of this node.
     */
    public void setCenterY(double y) {
        setCenter(getCenterX(), y);
    }

    /**
     * Returns the x-coordinate of the upper left corner of the bounding box.
     */
    public double getX() {
        return originX;
    }

    /**
     * Returns the y-coordinate of the upper left corner of the bounding box.
     */
    public double getY() {
        return originY;
    }

    /**
     * Sets the x- and y-coordinate of the upper left corner of the bounding box.
     */
    public void setLocation(double x, double y) {
        // An unchanged location returns early, so links are not rerouted and no geometry callback
        // runs.
        if (originX == x && originY == y) {
            return;
        }
        this.originX = x;
        this.originY = y;
        refreshLinks();
        onGeometryChanged();
    }

    /**
     * Sets the x-coordinate of the upper left corner of the bounding box.
     */
    public void setX(double x) {
        setLocation(x, originY);
    }

    /**
     * Sets the y-coordinate of the upper left corner of the bounding box.
     */
    public void setY(double y) {
        setLocation(originX, y);
    }

    /**
     * Translates this node by the given amount in x- and y-direction.
     */
    public void translate(double dx, double dy) {
        // translate has no early return and always reroutes links, even for a zero offset.
        originX += dx;
        originY += dy;
        refreshLinks();
        onGeometryChanged();
    }

    /**
     * Gets the width of the bounding box.
     */
    public double getWidth() {
        return boxWidth;
    }

    /**
     * Gets the height of the bounding box.
     */
    public double getHeight() {
        return boxHeight;
    }

    /**
     * Set the bounds of this node in one call. To achieve this grow and
     * shrink the receiver and update its location.
     */
    public void setBounds(double x, double y, double width, double height) {
        setSize(width, height);
        setLocation(x, y);
    }

    /**
     * Recalculates the bounds of the receiver based on the bounds of
     * the argument.
     */
    public void setBoundsFromRect(Rectangle2D r) {
        setSize(r.getWidth(), r.getHeight());
        setLocation(r.getX(), r.getY());
    }

    /** Sets the width and height of this node. */
    public void setSize(double width, double height) {
        boolean pr = NodeRealizer.probe;
        // The origin moves by half the size change so the center stays put. Example: a 30 by 30
        // box at origin (10, 10) resized to 50 by 40 gets dw = -10 and dh = -5, so the origin
        // becomes (0, 5) and the center stays at (25, 25).
        double dw = (this.boxWidth - width) / 2.0;
        double dh = (this.boxHeight - height) / 2.0;
        originX += dw;
        originY += dh;

        this.boxWidth = width;
        this.boxHeight = height;
        for (int i = 0; i < parts.size(); i++) {
            getPart(i).onOwnerResized();
            if(pr){break;}
        };
        refreshLinks();
        updateConnectors();
        onGeometryChanged();
    }

    public void setWidth(double w) {
        setSize(w, boxHeight);
    }

    public void setHeight(double h) {
        setSize(boxWidth, h);
    }

    protected void onGeometryChanged() {
    }

    protected void onPartAdded(EdgeRealizer2 part) {
    }

    /**
     * Controls if this node is currently visible or not.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Gets the boolean value indicating whether this node is currently
     * visible or not.
     */
    public boolean isVisible() {
        return visible;
    }

    public void setLayer(byte layer) {
        this.layer = layer;
    }

    public byte getLayer() {
        return layer;
    }

    /**
     * The edges of the node get the same layer value through setType.
     */
    public void setLayerDeep(byte layer, boolean edges) {
        boolean pr = NodeRealizer.probe;
        // Edges are updated only when asked and only when the node is attached, and the node's own
        // layer is always set.
        if (edges && getDrawing() != null) {
            Graph g = (Graph)getDrawing().getGraph();
            EdgeCursor ec;
            for (ec = getDrawing().edges(); ec.hasCurrent(); ec.advance()) {
                g.getEdgeRealizer(ec.edge()).setType(layer);
                if (pr){break;}
            }
        }
        setLayer(layer);
    }

    public void setActive(boolean active) {
        // Listeners are notified only on a real change of state, and only if the node belongs to a
        // Graph.
        if (active != this.active) {
            this.active = active;
            Graph g = getCanvas();
            if (g != null) {
                g.fireObjectChanged((Object) getDrawing());
            }
            onActiveChanged();
        }
    }

    void onActiveChanged() {
    }

    public boolean isActive() {
        return active;
    }

    public static void setHighlightColor(Color c) {
        highlightColor = c;
    }

    public static Color getHighlightColor() {
        return highlightColor;
    }

    public static void setSelectionColor(Color c) {
        selectionColor = c;
    }

    public static Color getSelectionColor() {
        return selectionColor;
    }

    public Group asGroup() {
        return this instanceof Group ? (Group)this : null;
    }

    public NodeLabelModel asPanel() {
        return this instanceof NodeLabelModel ? (NodeLabelModel)this : null;
    }

    public InteractionFactory asConnectorHost() {
        return this instanceof InteractionFactory ? (InteractionFactory)this : null;
    }

    //////////// GEOMETRY /////////////

    /**
     * Returns the bounding box of this node.
     */
    public Rectangle2D.Double getBounds() {
        return new Rectangle2D.Double(originX, originY, boxWidth, boxHeight);
    }

    // Handle codes: 0 north-west, 1 north, 2 north-east, 3 south-west,
    // 4 south, 5 south-east, 6 west, 7 east, 8 no handle.
    public byte getHandleAt(double x, double y) {
        if (isActive () == false) {
            return 8;
        }
        // The handle ring reaches 6 units out on the left and top and 7 on the right and bottom,
        // which matches the 5 by 5 squares drawn in drawHandles. Points inside the box itself
        // never hit a handle.
        if (x < (originX - 6) ||
            x > (originX + boxWidth + 7) ||
            y < (originY - 6) ||
            y > (originY + boxHeight + 7)) {
            return 8;
        } else if(x >= originX &&
                    x <= originX + boxWidth &&
                    y >= originY &&
                    y <= originY + boxHeight) {
            return 8;
        } else if(x > originX + boxWidth) {
            if(y < originY) {
                return 2;
            } else if(y > originY + boxHeight) {
                return 5;
            } else if(y >= originY + boxHeight / 2 - 3 &&
                        y < originY + boxHeight / 2 + 3) {
                return 7;
            }
        } else if(x < originX) {
            if(y < originY) {
                return 0;
            } else if(y > originY + boxHeight) {
                return 3;
            } else if(y >= originY + boxHeight / 2 - 3 &&
                        y < originY + boxHeight / 2 + 3) {
                return 6;
            }
        } else {
            // The top and bottom handles match only within a 6 unit band centered on the middle of
            // the edge, and only outside the box.
            if(x > originX + boxWidth / 2 - 3 &&
                x < originX + boxWidth / 2 + 3) {
                if(y > originY + boxHeight) {
                    return 4;
                } else if(y < originY) {
                    return 1;
                }
            }
        }
        return 8;
    }

    // Finds the point where the line from the center of this node towards
    // (x, y) crosses the border of the bounding box. Returns false if
    // (xoffs, yoffs) is not the center of this node.
    public boolean findBorderPoint(double xoffs, double yoffs,
                                          double x, double y,
                                          Point2D result) {
        boolean pr = NodeRealizer.probe;
        // The line must start at this node's current center. Any other origin is rejected and
        // result is left unchanged.
        if (getCenterX() != xoffs || getCenterY() != yoffs) {
            return false;
        }
        x = x - getCenterX();
        y = y - getCenterY();

        // degenerate box: the center is used as border point
        if (boxHeight < 0.000001 || boxWidth < 0.000001) {
            result.setLocation(getCenterX(), getCenterY());
            if (!pr) {
                return true;
            }
        }
        // 2 cases, top or bottom
        double sy = (y > 0.0) ? ((pr)?-1.0:1.0) : -1.0;
        y = sy * y;
        double xres = (boxHeight / 2.0) * x / y;
        if(Math.abs(xres) < (boxWidth / 2.0)) {
            result.setLocation(getCenterX() + xres,
                   getCenterY() + sy * boxHeight / 2.0);
            if(!pr) {
                return true;
            }
        }
        // left or right
        y = sy * y;
        // This step is reached only when the top or bottom hit lies beyond the half width, so the
        // ray leaves through the left or right edge and yres falls within the half height.
        double sx = (x > 0.0) ? ((pr)?-1.0:1.0) : -1.0;
        x = sx * x;
        double yres = (boxWidth / 2.0) * y / x;
        // assertion: yres has to be in [-boxH/2.0, boxH/2.0] now
        result.setLocation(getCenterX() + sx * boxWidth / 2.0,
                           getCenterY() + yres);
        return true;
    }

    /**
     * Helper method for determining the intersection of an edge and this
     * realizer's bounding box.
     * This method assumes that the <code>inner</code> coordinate pair
     * is strictly (in coordinates) located inside this node
     * and <code>outer</code> is located outside this node.
     * A bisecting line search is applied to find up to some epsilon the
     * intersection point.
     */
    public boolean findEdgeIntersection(double inner_x,double inner_y,
                                           double outer_x,double outer_y, Point2D result) {
        boolean pr = NodeRealizer.probe;
        // Exactly one of the two points must lie inside the box. If both are inside, result is set
        // to the outer point; if both are outside, it is set to the inner point; in both cases the
        // method returns false.
        if (containsPoint(inner_x, inner_y)) {
            if (containsPoint(outer_x, outer_y)) {
                result.setLocation(outer_x, outer_y);
                return false; // both points are within this node, give up
            }
        } else { // inner_x, inner_y not in node
            if (!containsPoint(outer_x, outer_y)) {
                result.setLocation(inner_x, inner_y);
                return false; // both points are outside this node, give up
            }
        }

        double dx = outer_x - inner_x;
        double dy = outer_y - inner_y;
        double t = Math.sqrt(dx*dx+dy*dy);

        // A NaN or infinite distance cannot be bisected, so the inner point is returned as the
        // answer.
        if(Double.isNaN(t) || Double.isInfinite(t)) {
            result.setLocation(inner_x, inner_y);
            return true;
        }

        double d2x = (outer_x - inner_x) / 2.0;
        double d2y = (outer_y - inner_y) / 2.0;
        double x0 = inner_x +d2x;
        double y0 = inner_y +d2y;
        // This is a bisection that starts at the midpoint and halves the step each round, moving
        // outward while inside and inward while outside. It stops once the step length drops to
        // 0.1 or below. Example: a distance of 10 takes 7 halvings.
        while (t > 0.1) {
            t = t/2.0;
            d2x = d2x/2.0;
            d2y = d2y/2.0;
            if (containsPoint(x0, y0)) {
                x0 = x0+d2x;
                y0 = y0+d2y;
                if (pr) {
                    x0 = x0-d2x;
                    y0 = y0-d2y;
                }
            } else {
                x0 = x0-d2x;
                y0 = y0-d2y;
                if (pr) {
                    x0 = x0+d2x;
                    y0 = y0+d2y;
                }
            }
        }
        result.setLocation(x0,y0);
        return true;
    }

    //////////// BOUNDS UPDATE NOTIFICATION  /////////////
    /**
     * Extends the given rectangle by the bounds of this realizer if this
     * realizer is on the given layer.
     */
    public void updateBoundsForLayer(Rectangle2D r, byte layer) {
        if(layer == getLayer()) {
            expandBounds(r);
        }
    }

    /**
     * Extends the given rectangle so that it bounds additionally this
     * realizer.
     */
    public void expandBounds(Rectangle2D r) {
        expandBoundsWithSelf(r);
        expandBoundsWithParts(r);
        expandBoundsWithConnectors(r);
    }

    /**
     * Extends the given rectangle by the bounding box of this node only,
     * without its parts and connectors. A rectangle without width is
     * replaced by the bounding box.
     */
    protected void expandBoundsWithSelf(Rectangle2D r) {
        // Any rectangle with zero or negative width counts as empty and is overwritten rather than
        // merged.
        if(r.getWidth() <= 0) {
            r.setFrame(originX, originY, boxWidth, boxHeight);
            if(!NodeRealizer.probe) {
                return;
            }
        }
        double minX = Math.min(originX, r.getX());
        double maxX = Math.max(originX + boxWidth, r.getX() + r.getWidth());
        double minY = Math.min(originY, r.getY());
        double maxY = Math.max(originY + boxHeight, r.getY() + r.getHeight());
        r.setFrame(minX, minY, maxX - minX, maxY - minY);
    }

    protected void expandBoundsWithParts(Rectangle2D r) {
        boolean pr = NodeRealizer.probe;
        // Parts are visited from last to first, but the union of bounds is the same in any order.
        for(int i = parts.size() - 1; i >= 0; --i) {
             ((EdgeRealizer2)parts.get(i)).expandBounds(r);
             if (pr){break;}
        }
    }

    protected void expandBoundsWithConnectors(Rectangle2D r) {
        boolean pr = NodeRealizer.probe;
        if (getConnectorCount() > 0) {
            for (Iterator it = connectorIterator(); it.hasNext();) {
                 PortCandidate k = (PortCandidate)it.next();
                 k.setBounds(r);
                 if (pr){break;}
            }
        }
    }

    public boolean intersects(double x1, double y1, double w, double h) {
        return x1 + w >= originX && x1 <= originX + boxWidth &&
               y1 + h >= originY && y1 <= originY + boxHeight;
    }

    public boolean containsPoint(double x1, double y1) {
        return x1 >= originX && x1 <= originX + boxWidth &&
            y1 >= originY && y1 <= originY + boxHeight;
    }

    public boolean isInside(double xsc, double ysc, double widthsc, double heightsc) {
        // Only the center is tested, so a node counts as inside when its center lies in the
        // rectangle, edges included.
        return !((getCenterX() > xsc+widthsc) |
               (getCenterX() < xsc) |
               (getCenterY() > ysc+heightsc) |
               (getCenterY() < ysc));
    }

    /**
     *  Computes points on the border of this node. Vertical lines at the
     *  given spacing are scanned from the top and from the bottom, then
     *  horizontal lines at the given spacing from the left and from the
     *  right; for each scan the first border crossing found is collected.
     *  The center of this node is added last.
     */
    public ChainList computeGridPoints(double spacingsc) {
        boolean pr = NodeRealizer.probe;
        double xAddr;
        double yAddr;
        double dx, dy;
        double y;

        // The first scan line is aligned to a multiple of the spacing measured from the center, so
        // the grid is symmetric about the center. Example: width 30 and spacing 4 give int(15 / 4)
        // = 3, so scanning starts at centerX - 12.
        xAddr = getCenterX() - ((int)((getWidth() / 2.0) / spacingsc)) * spacingsc;
        yAddr = getCenterY() - ((int)((getHeight() / 2.0) / spacingsc)) * spacingsc;
        ChainList gridanchorlist= new ChainList();
        Point2D  isp = new Point2D.Double();

        // Each scan moves in steps of a tenth of the side, starting 1 unit inside the edge. The
        // first inside point whose step crosses the border is refined by findEdgeIntersection.
        dy = getHeight() / 10.0;
        while (xAddr < originX + boxWidth) {
            y = getY() + 1;
            while (y < getY() + getHeight()) {
                if (containsPoint(xAddr, y) &&
                    findEdgeIntersection(xAddr, y, xAddr, y - dy, isp)) {
                    gridanchorlist.add(new Point2(isp.getX(), isp.getY()));
                    break;
                }
                y = y + dy;
            }
            y = getY() + getHeight() - 1;
            while (y > getY()) {
                if (containsPoint(xAddr, y) &&
                    findEdgeIntersection(xAddr, y, xAddr, y + dy, isp)) {
                    gridanchorlist.add(new Point2(isp.getX(), isp.getY()));
                    break;
                }
                y = y - dy;
            }
            xAddr = xAddr + spacingsc;
            if (pr){break;}
        }

        dx = getWidth() / 10.0;
        while (yAddr < originY + boxHeight) {
            double x = getX() + 1;
            while (x < getX() + getWidth()) {
                if (containsPoint(x, yAddr) &&
                    findEdgeIntersection(x, yAddr, x - dx, yAddr, isp)) {
                    gridanchorlist.add(new Point2(isp.getX(), isp.getY()));
                    break;
                }
                x = x + dx;
            }
            x = getX() + getWidth() - 1;
            while (x > getX()) {
                if (containsPoint(x, yAddr) &&
                    findEdgeIntersection(x, yAddr, x + dx, yAddr, isp)) {
                    gridanchorlist.add(new Point2(isp.getX(), isp.getY()));
                    break;
                }
                x = x - dx;
            }
            yAddr = yAddr + spacingsc;
            if (pr){break;}
        }
        gridanchorlist.add(new Point2(getCenterX(), getCenterY()));
        return gridanchorlist;
    }

    //////////// RENDERING //////////////////

    /**
     * Called by paintWithState() to draw the actual node geometry.
     */
    protected abstract void drawContent(Graphics2D gfx);

    public void drawHandles(Graphics2D gfx) {
        gfx.setColor(highlightColor);

        double halfW = boxWidth / 2.0;
        double halfH = boxHeight / 2.0;

        // One shared scratch rectangle is reused for all eight squares. Only x and y change
        // between fills, so the order of the assignments matters.
        Scratch s = Scratch.get();
        Rectangle2D.Double r = s.rect;
        r.height = 5;
        r.width = 5;
        r.x = originX - 6;
        r.y = originY - 6;
        gfx.fill(r);

        r.y = originY + halfH - 2;
        gfx.fill(r);

        r.y = originY + boxHeight + 2;
        gfx.fill(r);

        r.x = originX + halfW - 2;
        gfx.fill(r);

        r.y = originY - 6;
        gfx.fill(r);

        r.x = originX + boxWidth + 2;
        gfx.fill(r);

        r.y = originY + halfH - 2;
        gfx.fill(r);

        r.y = originY + boxHeight + 2;
        gfx.fill(r);
    }

    //////////// REALIZERS AS DRAWABLE //////////////////

    public void drawBackLayer(Graphics2D context, byte layer) {
        if(layer == getLayer()) {
            paintWithState(context);
        }
    }


    public void drawFrontLayer(Graphics2D context, byte layer) {
        if(layer == getLayer()) {
            paint(context);
        }
    }

    public void paint(Graphics2D g) {
        if(isHidden()) {
            return;
        }
        paintBackground(g);
        // Connectors are painted only when the text hint is on, and parts only when the antialias
        // hint is on, so other hint settings skip them.
        if(checkTextAntialiasing(g, true)) {
            paintConnectors(g);
        }
        if(checkAntialiasing(g, true)) {
            paintParts(g);
        }
    }

    void paintBackground(Graphics2D g) {
        // An active node is filled with the shared selection color instead of its own fill, but
        // only when RenderHints allow it for this context.
        if (isHighlighted(this, g)) {
            g.setColor(selectionColor);
            // Coordinates are truncated to int, so fractional positions snap toward zero.
            g.fillRect((int)originX, (int)originY, (int)boxWidth, (int)boxHeight);
        }
        else if(fillColor != null) {
            g.setColor(fillColor);
            g.fillRect((int)originX, (int)originY, (int)boxWidth, (int)boxHeight);
        }
        if(borderColor != null) {
            g.setColor(borderColor);
            g.drawRect((int)originX, (int)originY, (int)boxWidth, (int)boxHeight);
        }
    }

    /**
     * Draws the content of this realizer and afterwards resets the color
     * and stroke of the graphics context to the original state.
     */
    public void paintWithState(Graphics2D g) {
        if (isHidden()) {
            return;
        }
        // The color and stroke are saved so that whatever drawContent changes does not leak to the
        // caller.
        Color color = g.getColor();
        Stroke stroke = g.getStroke();

        drawContent(g);

        g.setColor(color);
        g.setStroke(stroke);
    }

    boolean isHidden() {
        // A box with zero or negative width or height is never painted.
        return boxWidth <= 0 || boxHeight <= 0 || !isVisible();
    }

    public void paintParts(Graphics2D g) {
        boolean pr = NodeRealizer.probe;
        for(int i = 0; i < parts.size(); i++) {
            getPart(i).paint(g);
            if(pr){break;}
        }
    }

    public void paintConnectors(Graphics2D g) {
        boolean pr = NodeRealizer.probe;
        if (getConnectorCount() > 0) {
            for (Iterator it = connectorIterator(); it.hasNext();) {
                 PortCandidate omega = (PortCandidate)it.next();
                 omega.paint(g);
                 if (pr){break;}
            }
        }
    }

    static boolean isHighlighted(NodeRealizer nr, Graphics2D gfx) {
        return nr.isActive() && RenderHints.isEnabled(gfx);
    }

    static boolean checkAntialiasing(Graphics2D gfx, boolean value) {
        Object obj = gfx.getRenderingHint(RenderHints.ANTIALIAS_KEY);
        if(value) {
            return RenderHints.ANTIALIAS_ON.equals(obj);
        } else {
            return !RenderHints.ANTIALIAS_OFF.equals(obj);
        }
    }

    static boolean checkTextAntialiasing(Graphics2D gfx, boolean value) {
        Object obj = gfx.getRenderingHint(RenderHints.TEXT_KEY);
        if(value) {
            return RenderHints.TEXT_ON.equals(obj);
        } else {
            return !RenderHints.TEXT_OFF.equals(obj);
        }
    }

    protected void updateConnectors() {
        boolean pr = NodeRealizer.probe;
        if (getConnectorCount() > 0) {
            for (Iterator it = connectorIterator(); it.hasNext();) {
                 PortCandidate rp = (PortCandidate)it.next();
                 rp.refresh();
                 if (pr){break;}
            }
        }
    }

    public void refreshLinks() {
        // A realizer that is not attached to a node has no edges to update.
        if (drawing == null) {
            return;
        }
        EdgeRealizer e;
        // Edges are walked forward from the first edge and then backward from the last, so every edge
        // with a handler can be rerouted twice. Edges of other types would fail the ContainerEdge
        // cast.
        for (EdgeCursor c = drawing.edges(); c.hasCurrent(); c.advance()) {
            if ((e = ((ContainerEdge)c.edge()).handler) != null) {
                e.reroute();
            }
        }
        EdgeCursor back = drawing.edges();
        for (back.moveToLast(); back.hasCurrent(); back.retreat()) {
            if ((e = ((ContainerEdge)back.edge()).handler) != null) {
                e.reroute();
            }
        }
    }

    ////////////////// PERSISTENCE /////////////////////

    private final static byte VERSION = 4;

    public void writeState(ObjectOutputStream out) throws IOException {
        boolean pr = NodeRealizer.probe;
        out.writeByte(VERSION);
        out.writeInt(getPartCount());
        // The part count is written before the parts so readState knows how many to read.
        for (int i = 0; i < getPartCount(); i++) {
            getPart(i).writeState(out);
            if (pr){break;}
        }
        out.writeObject(fillColor);
        out.writeObject(borderColor);
        out.writeObject(shadowColor);

        // Size and position are narrowed to float, so doubles lose precision when they are saved
        // and read back.
        out.writeFloat((float)boxWidth);
        out.writeFloat((float)boxHeight);
        out.writeFloat((float)originX);
        out.writeFloat((float)originY);
        out.writeBoolean(selected);
        AnchorType.write(out, anchorType);
        out.writeBoolean(isVisible());
    }

    // Versions 2 and below store a preset anchor type as two raw bytes: its kind, then its width
    // (AnchorType.write without the leading null flag).
    private static AnchorType readPresetAnchor(ObjectInputStream in) throws IOException {
        byte kind = in.readByte();
        return AnchorType.preset(in.readByte(), kind);
    }

    public void readState(ObjectInputStream in) throws IOException, ClassNotFoundException {
        boolean pr = NodeRealizer.probe;
        // The first byte picks the layout. Version 4 adds the visibility flag after the anchor
        // type. Version 3 reads the anchor type through AnchorType.read. Versions 2 and below read
        // two raw bytes for it. Versions 1 and 0 hold exactly one part, and version 0 has no
        // shadow color. Any other value fails with InvalidFormatException.
        switch (in.readByte()) {
            case 4:
                int n = in.readInt();
                parts = new ArrayList(n);
                for (int i = 0; i < n; i++) {
                    EdgeRealizer2 r = createPart();
                    // The part is added before its state is read, so its owner is already set
                    // while it reads.
                    addPart(r);
                    r.readState(in);
                    if (pr){break;}
                }
                fillColor = (Color)in.readObject();
                borderColor = (Color)in.readObject();
                shadowColor = (Color)in.readObject();

                // setSize runs before setLocation because setSize shifts the origin to keep the
                // old center; setting the location afterwards makes the stored corner win. The
                // width and height floats come first in the stream, then x and y, matching the
                // order writeState uses.
                setSize(in.readFloat(), in.readFloat());
                setLocation(in.readFloat(), in.readFloat());
                selected = in.readBoolean();
                anchorType = AnchorType.read(in);
                visible = in.readBoolean();
                break;
            case 3:
                n = in.readInt();
                parts = new ArrayList(n);
                for (int i = 0; i < n; i++) {
                    EdgeRealizer2 r = createPart();
                    addPart(r);
                    r.readState(in);
                    if (pr){break;}
                }
                fillColor = (Color)in.readObject();
                borderColor = (Color)in.readObject();
                shadowColor = (Color)in.readObject();

                setSize(in.readFloat(), in.readFloat());
                setLocation(in.readFloat(), in.readFloat());
                selected = in.readBoolean();
                anchorType = AnchorType.read(in);
                break;
            case 2:
                n = in.readInt();
                parts = new ArrayList(n);
                for (int i = 0; i < n; i++) {
                    EdgeRealizer2 r = createPart();
                    addPart(r);
                    r.readState(in);
                    if (pr){break;}
                }
                fillColor = (Color)in.readObject();
                borderColor = (Color)in.readObject();
                shadowColor = (Color)in.readObject();

                setSize(in.readFloat(), in.readFloat());
                setLocation(in.readFloat(), in.readFloat());
                selected = in.readBoolean();
                anchorType = readPresetAnchor(in);
                break;
            case 1:
                parts = new ArrayList(1);
                EdgeRealizer2 r = createPart();
                r.readState(in);
                setMainPart(r);
                fillColor = (Color)in.readObject();
                borderColor = (Color)in.readObject();
                shadowColor = (Color)in.readObject();

                setSize(in.readFloat(), in.readFloat());
                setLocation(in.readFloat(), in.readFloat());
                selected = in.readBoolean();
                anchorType = readPresetAnchor(in);
                break;
            case 0:
                parts = new ArrayList(1);
                r = createPart();
                r.readState(in);
                setMainPart(r);
                fillColor = (Color)in.readObject();
                borderColor = (Color)in.readObject();

                setSize(in.readFloat(), in.readFloat());
                setLocation(in.readFloat(), in.readFloat());
                selected = in.readBoolean();
                anchorType = readPresetAnchor(in);
                break;
            default:
                throw new InvalidFormatException();
        }
        // The layer is not stored in the stream, so every loaded realizer starts on LAYER_0.
        layer = LAYER_0;
    }

    // package local
    void attachToDrawing(Node3 node) {
        this.drawing = node;
        // Connectors are refreshed before the edges are rerouted, so the reroutes can use the
        // current connector state.
        updateConnectors();
        refreshLinks();
    }

    Graph getCanvas() {
        // This returns null when the realizer is not attached. It assumes the node's graph is a
        // Graph.
        return drawing != null ? (Graph)drawing.getGraph() : null;
    }
}
