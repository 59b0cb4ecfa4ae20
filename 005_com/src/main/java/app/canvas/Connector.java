package app.canvas;

import app.graph.Node2;
import app.graph.NodeCursor;
import app.geom.Point2;
import app.geom.RectUtil;
import app.util.ListSorter;
import view.hierarchy.Edge;
import view.hierarchy.Link;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * A connector between two items is rendered by a painter created for that
 * connector. The connector's geometry can be updated by calling the
 * <code>snapTo</code> method, passing a list of all items that should be
 * considered for "hits" and the origin point of the connector.
 * </p>
 * <p>
 * A connector's painter can be obtained by calling <code>getPainter</code> and
 * later attached using <code>attach</code>. A connector can be detached from
 * its canvas using the <code>detach</code> method.
 * </p>
 * 
 */
public class Connector {

    private Painter painter;

    private View2 view;

    private List currentItems = Collections.EMPTY_LIST;

    private double arrowSize = 5;

    private double offsetX;
    private double offsetY;

    private List children = new ArrayList();

    private final List overlays = new ArrayList();

    private boolean visible = true;

    private Color color = Color.LIGHT_GRAY;

    private Point2 origin = Point2.ORIGIN;


    /**
     * Constructs a new connector for the specified view
     * 
     * @param view the canvas to which this connector can be attached, must not
     *        be <code>null</code>
     */
    public Connector(final View2 view) {
        this.view = view;

        painter = new Painter() {

            public void paint(Graphics2D canvas_) {
                canvas_.setColor(color);
                // The color is set even when nothing is drawn, so the graphics context is left
                // with this connector's color either way.
                if ((currentItems == null) || !visible) {
                    return;
                }
                // The painting origin is the stored origin shifted by the offset from the last
                // snapTo, so the paths follow the snapped position without changing the stored
                // origin.
                Point2 origin = new Point2(
                    Connector.this.origin.x
                    + offsetX, Connector.this.origin.y
                    + offsetY);
                for (int i = 0; i < currentItems.size(); ++i) {
                    ((IdHolder)currentItems.get(i))
                        .getPath(Connector.this,
                            origin)
                        .paint(canvas_);
                }
            }


            public Rectangle getBounds() {
                // A negative width and height mark an empty rectangle, so an invisible connector
                // or one with no hits reports no area, and the first union takes its size from the
                // first path.
                Rectangle result = new Rectangle(0, 0, -1, -1);
                if ((currentItems == null) || !visible) {
                    return result;
                }
                Point2 origin = new Point2(
                    Connector.this.origin.x
                    + offsetX, Connector.this.origin.y
                    + offsetY);
                for (int i = 0; i < currentItems.size(); ++i) {
                    Rectangle bounds = ((IdHolder)currentItems.get(i))
                        .getPath(Connector.this, origin).getBounds();
                    RectUtil.union(bounds, result, result);
                }
                return result;
            }
        };
    }


    /**
     * Retrieves the connector's default color.
     * 
     * @return The connector's default color, never <code>null</code>
     */
    public Color getColor() {
        return color;
    }


    /**
     * Sets the connector's default color.
     * 
     * @param color the new color for the connector, should not be
     *        <code>null</code>
     */
    public void setColor(Color color) {
        this.color = color;
    }


    /**
     * Indicates whether the connector is visible or not.
     * 
     * @return <code>true</code> if the connector is visible or
     *         <code>false</code> if it is invisible
     */
    public boolean isVisible() {
        return visible;
    }


    /**
     * Sets the visible state of this connector. If a connector is not visible,
     * it is not rendered on the canvas.
     * 
     * @param visible <code>true</code> to let this connector be visible, or
     *        <code>false</code> to hide it
     */
    public void setVisible(final boolean visible) {
        this.visible = visible;
    }


    /**
     * This method is used to add items that take part in the calculation
     * of a connector's path.
     * 
     * @param child the item to consider in the calculation of the current path
     *        of this connector, must not be null
     */
    public void addChild(IdHolder child) {
        children.add(child);
    }


    /**
     * Removes an item from the children list.
     * 
     * @param child the item to remove from this connector's children, must not
     *        be <code>null</code>
     */
    public void removeChild(IdHolder child) {
        children.remove(child);
    }


    /**
     * Discards all of this connector's children.
     */
    public void clearChildren() {
        children.clear();
    }


    /**
     * Adjusts the geometry of the connector to the specified
     * <code>items</code>.
     * 
     * @param items the items to consider for hits; the children of this
     *        connector are added to this list
     * @param alternative the point to use if no item reports a hit
     * @return <code>alternative</code> if no item reports a hit, or the
     *         calculated hit point
     */
    protected Point2 snapTo(List items, Point2 alternative) {
        Point2 origin = getOrigin();

        currentItems = items;
        // The list passed in is extended in place and then kept as the hit list, so the caller
        // gives up ownership of it; it must be mutable, which Collections.EMPTY_LIST is not.
        currentItems.addAll(children);

        if (currentItems.size() > 0) {
            ListSorter.sort(currentItems, null);
            Point2D.Double hitPoint = new Point2D.Double(
                alternative.x, alternative.y);

            byte result = 0;
            for (int i = 0; i < currentItems.size(); ++i) {
                IdHolder item = (IdHolder)currentItems.get(i);
                // The hit result is threaded through every item, so each item sees what the
                // earlier ones reported and may keep, replace or refine the hit point.
                result = item.computeHit(alternative, hitPoint, result);

            }
            Point2 target = null;
            // A zero result means no item reported a hit, and the alternative point is used
            // unchanged.
            if (result != 0) {
                target = new Point2(hitPoint.x, hitPoint.y);
            } else {
                target = alternative;
            }

            HashSet found = new HashSet();
            // Walks backwards so that removing index i leaves the indices still to be visited
            // unchanged. Because the list is sorted first, the item kept for a duplicate id is the
            // one nearest the end of the sorted order.
            for (int i = currentItems.size() - 1; i >= 0; --i) {
                IdHolder item = (IdHolder)currentItems.get(i);
                if (!item.isValid(alternative, target, result)) {
                    currentItems.remove(i);
                } else if ((item.getId() != null)
                           && !found.add(item.getId())) {
                    currentItems.remove(i);
                }
            }

            // The offset is the translation from the stored origin to the snapped point; for
            // example, an origin of (10, 20) and a target of (15, 18) give an offset of (5, -2),
            // which the painter adds back to the origin.
            this.offsetX = target.x - origin.x;
            this.offsetY = target.y - origin.y;

            return target;
        }

        // With no items to consider, the connector snaps to the alternative point and the hit list
        // stays as it was.
        this.offsetX = alternative.x - origin.x;
        this.offsetY = alternative.y - origin.y;

        return alternative;
    }


    /**
     * Retrieves the view this connector is attached to.
     * 
     * @return The canvas on which this connector is drawn
     */
    public View2 getView() {
        return view;
    }


    /**
     * Retrieves this connector's painter.
     * 
     * @return The painter to render this connector to a graphics context, never
     *         <code>null</code>
     */
    public Painter getPainter() {
        return painter;
    }


    public void setView(View2 view) {
        this.view = view;
    }


    // draws a line from sourceX,sourceY to destinationX,destinationY with a bar and an arrowhead at both ends
    static void drawArrow(Graphics2D canvas_,  double sourceX,
                             double sourceY, double destinationX, double destinationY) {

        // line
        canvas_.draw(
            new Line2D.Double(sourceX, sourceY, destinationX, destinationY));

        // show the arrow
        double deltaX = 1;
        double deltaY = 0;
        // Vertical and horizontal lines get exact unit directions so that no square root is taken
        // and no rounding enters for axis-aligned segments.
        if (sourceX == destinationX) {
            deltaX = 0;
            deltaY = sourceY > destinationY
                     ? -1
                     : 1;
        } else if (sourceY == destinationY) {
            deltaX = sourceX > destinationX
                     ? -1
                     : 1;
            deltaY = 0;
        } else {
            deltaX = destinationX - sourceX;
            deltaY = destinationY - sourceY;
            double norm = Math.sqrt
                           (deltaX * deltaX + deltaY * deltaY);
            // Unreachable in practice because equal end points take the first branch, but it keeps
            // a division by zero from producing NaN.
            if (norm == 0) {
                deltaX = 1;
                deltaY = 0;
            } else {
                deltaX /= norm;
                deltaY /= norm;
            }
        }
        // The arrowhead length is fixed at 5 units and does not use arrowSize. The tangent is the
        // unit direction turned by 90 degrees, giving a bar 2 units wide at each end.
        double heightX = deltaX * 5;
        double heightY = deltaY * 5;
        double tangens = -deltaY;
        double tangensY = deltaX;

        canvas_.draw(
            new Line2D.Double(
                sourceX
                + tangens, sourceY
                + tangensY, sourceX
                            - tangens, sourceY
                                       - tangensY));
        canvas_.draw(
            new Line2D.Double(sourceX, sourceY, sourceX
                              + tangens
                              + heightX, sourceY
                                         + tangensY
                                         + heightY));
        canvas_.draw(
            new Line2D.Double(sourceX, sourceY, sourceX
                              - tangens
                              + heightX, sourceY
                                         - tangensY
                                         + heightY));

        canvas_.draw(
            new Line2D.Double(
                destinationX + tangens, destinationY
                                        + tangensY, destinationX
                                                    - tangens, destinationY
                                                               - tangensY));
        // At the destination the height is subtracted so that the head points forward along the
        // line; at the source it is added so that the head points back toward the start.
        canvas_.draw(new Line2D.Double(
            destinationX, destinationY, destinationX + tangens
            - heightX, destinationY + tangensY - heightY));
        canvas_.draw(new Line2D.Double(
            destinationX, destinationY, destinationX - tangens
            - heightX, destinationY - tangensY - heightY));
    }


    // draws a line from sourceX,sourceY to destinationX, destinationY with arrowheads at both ends
    static void drawArrowHeads(Graphics2D canvas_, double sourceX,
                             double sourceY, double destinationX, double destinationY) {

        // line
        canvas_.draw(
            new Line2D.Double(
                sourceX, sourceY, destinationX, destinationY));

        // show the arrow
        double deltaX = 1;
        double deltaY = 0;
        if (sourceX == destinationX) {
            deltaX = 0;
            deltaY = sourceY > destinationY
                     ? -1
                     : 1;
        } else if (sourceY == destinationY) {
            deltaX = sourceX > destinationX
                     ? -1
                     : 1;
            deltaY = 0;
        } else {
            deltaX = destinationX - sourceX;
            deltaY = destinationY - sourceY;
            double norm = Math.sqrt
                           (deltaX * deltaX + deltaY * deltaY);
            if (norm == 0) {
                deltaX = 1;
                deltaY = 0;
            } else {
                deltaX /= norm;
                deltaY /= norm;
            }
        }
        double heightX = deltaX * 5;
        double heightY = deltaY * 5;
        double tangens = -deltaY;
        double tangensY = deltaX;

        //from
        canvas_.draw(new Line2D.Double(
            sourceX, sourceY, sourceX + tangens
            + heightX, sourceY + tangensY + heightY));
        canvas_.draw(new Line2D.Double(
            sourceX, sourceY, sourceX - tangens
            + heightX, sourceY - tangensY + heightY));

        //to
        canvas_.draw(new Line2D.Double(
            destinationX, destinationY, destinationX + tangens
            - heightX, destinationY + tangensY - heightY));
        canvas_.draw(new Line2D.Double(
            destinationX, destinationY, destinationX - tangens
            - heightX, destinationY - tangensY - heightY));
    }


    protected boolean intersectsView(Item2 item) {
        return view.getVisibleRect().intersects(
            item.getX(), item.getY(), item.getWidth(),
            item.getHeight());
    }


    protected boolean intersectsLine2(Line line,
                                      Point2 start, Point2 end) {
        return view.getVisibleRect().intersectsLine(
            start.x, start.y, end.x, end.y);
    }


    // collects all nodes that are neither selected nor active ancestors of
    // selected nodes in the hierarchy
    protected void collectOthers(Collection selectedNodes, Collection others) {
        Document2 gd = view.getDocument();
        Link tree = gd.getHierarchy();
        Set treeNodes = new HashSet();
        if (tree != null) {
            for (Iterator i = selectedNodes.iterator(); i.hasNext(); ) {
                Node2 n = (Node2)i.next();
                // Selected nodes that are not in the document are skipped when looking for
                // ancestors, but they are still added to the excluded set below.
                if (!gd.contains(n)) {
                    continue;
                }
                Node2 parent = tree.getParentNode(n);
                // Climbs only through ancestors that are active. It stops at the first one already
                // collected, which keeps shared ancestors from being walked twice and ends any
                // cycle in the hierarchy.
                while (parent != null && isActive(parent)) {
                    if (!treeNodes.add(parent)) {
                        break;
                    }
                    parent = tree.getParentNode(parent);
                }
            }
        }
        treeNodes.addAll(selectedNodes);
        for (NodeCursor nc = gd.nodes(); nc.ok(); nc.next()) {
            Node2 n = nc.node();
            if (!treeNodes.contains(n)) {
                others.add(n);
            }
        }
    }


    private boolean isActive(Node2 node) {
        Document2 gd = view.getDocument();
        if (gd != null) {
            Edge layout = gd.getItem(node).getLayout();
            return (layout != null) && layout.isAvailable();
        }
        // With no document, every node counts as active.
        return true;
    }


    /**
     * Returns the arrow size of this connector.
     * @return the arrow size
     */
    public double getArrowSize() {
        return arrowSize;
    }


    /**
     * Sets the arrow size for this connector.
     * @param arrowSize The new arrow size.
     */
    public void setArrowSize(double arrowSize) {
        this.arrowSize = arrowSize;
    }


    /**
     * Detaches this connector from its canvas.
     */
    public void detach() {
        // Clears the children, unregisters the painter and resets the hits and origin, so a later
        // attach starts from an empty state.
        clearChildren();
        if (view != null) {
            view.removePainter(getPainter());
        }
        currentItems = Collections.EMPTY_LIST;
        origin = Point2.ORIGIN;
    }


    /**
     * Attaches the painter for this connector to its view.
     */
    protected void attach() {
        getView().addPainter(getPainter());
    }


    public void clearHits() {
        this.currentItems = Collections.EMPTY_LIST;
    }


    public void clearOverlays() {
        overlays.clear();
    }


    public void addOverlay(Overlay overlay) {
        this.overlays.add(overlay);
    }


    protected List getOverlays() {
        return overlays;
    }


    public void setOrigin(Point2 value) {
        this.origin = value;
    }


    public Point2 getOrigin() {
        return this.origin;
    }


    List getHitItems() {
        return currentItems;
    }
}
