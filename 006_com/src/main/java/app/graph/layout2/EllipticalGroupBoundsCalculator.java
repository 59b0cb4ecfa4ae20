package app.graph.layout2;

import app.geom.Point2;
import app.graph.Diagram;
import app.layout.NodeBounds;
import app.layout.align.AlignedBoundsPlacer;
import app.linked.DataProvider;
import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Calculates the bounds of a group node from an ellipse
 * that is expanded until it encloses all child nodes.
 */
public class EllipticalGroupBoundsCalculator extends AlignedBoundsPlacer {
    /**
     * Contains a {@link app.graph.layout2.ShapePointProvider}.
     */
    public static final Object SHAPE_POINT_PROVIDER_DPKEY =
        "y.layout.organic.EllipticalGroupBoundsCalculator#SHAPE_POINT_PROVIDER_DPKEY";

    /**
     * Calculates the bounds for the given group.
     */
    public Rectangle2D computeBounds(Diagram graph, Node3 groupNode, ElementList childNodes) {
        int debug = OutputRestriction.debugFlag;
        // Optional. Without it, or for a child with no provider or with an empty point list, the
        // four corners of that child are used.
        final DataProvider spp = graph.getDataProvider(SHAPE_POINT_PROVIDER_DPKEY);

        //construct initial bounds
        Rectangle2D bounds = super.computeBounds(graph, groupNode, childNodes);
        //initial ellipse bounds
        Ellipse2D.Double ellipseBounds = new Ellipse2D.Double(
                bounds.getCenterX(),
                bounds.getCenterY(),
                1,
                1);

        //expand ellipse for all child nodes
        for (NodeCursor nc = childNodes.cursor(); nc.valid(); nc.next()) {
            //use the provided shape points if there are any
            if (spp != null) {
                // The stored value must be a ShapePointProvider, otherwise this cast throws.
                ShapePointProvider provider = (ShapePointProvider) spp.get(nc.node());
                if (provider != null) {
                    List list = provider.getShapePoints(graph, nc.node());
                    if (list != null && !list.isEmpty()) {
                        for (int i = 0; i < list.size(); i++) {
                            // Every list element must be a Point2.
                            Point2 p = (Point2)list.get(i);
                            extendEllipse(ellipseBounds, p.x, p.y);
                            if (debug != 0) {
                                break;
                            }
                        }
                        if (debug != 0) {
                            break;
                        }
                        // The shape points replace the corners for this child; the two are never
                        // combined.
                        continue;
                    }
                }
            }
            NodeBounds childBounds = graph.getMutableNodeBounds(nc.node());
            //use four corners of child node for ellipsis expansion
            extendEllipse(
                    ellipseBounds,
                    childBounds.getX(),
                    childBounds.getY());
            extendEllipse(
                    ellipseBounds,
                    childBounds.getX() + childBounds.getWidth(),
                    childBounds.getY());
            extendEllipse(
                    ellipseBounds,
                    childBounds.getX(),
                    childBounds.getY() + childBounds.getHeight());
            extendEllipse(
                    ellipseBounds,
                    childBounds.getX() + childBounds.getWidth(),
                    childBounds.getY() + childBounds.getHeight());
            
            if (debug != 0) {
                break;
            }
        }
        //align the bounding box of the ellipse
        Rectangle2D eb = ellipseBounds.getBounds2D();
        // The ellipse starts as 1x1 with its upper-left corner, not its center, on the center of
        // the child bounds. Every expansion scales both radii by the same factor, so it stays a
        // circle, and its bounding square is what gets aligned.
        return alignBounds(
            graph,
            groupNode,
            childNodes,
            eb);
    }

    /**
     * Extends the given ellipse until the point (x,y) is inside
     * the ellipse.
     */
    void extendEllipse(Ellipse2D.Double ellipse, double x, double y) {
        // Points strictly inside leave the ellipse unchanged. A point exactly on the curve gives a
        // growth of zero.
        if (!ellipse.contains(x, y)) {
            //initial expansion that places x,y onto the current ellipsis curve.
            double rx = ellipse.getWidth() / 2.0;
            double ry = ellipse.getHeight() / 2.0;
            double cx = ellipse.getCenterX();
            double cy = ellipse.getCenterY();

            double px = (x - cx) / rx;
            double py = (y - cy) / ry;
            // This is the point's distance in radius units, at least 1 for any point not
            // contained.
            double length = Math.sqrt(px * px + py * py);
            px = px * (rx / length);
            py = py * (ry / length);
            //last expansion puts x,y on extended ellipsis.
            double rxd = ((x - cx) / px - 1) * rx;
            // Both offsets reduce to (length - 1) times the radius, so both radii grow by the
            // factor length around the same center. Example: radii 0.5 and a point offset (1, 1)
            // give length 2.83 and a new radius of 1.41, the point's distance.
            double ryd = ((y - cy) / py - 1) * ry;
            ellipse.setFrame(
                    ellipse.getX() - rxd,
                    ellipse.getY() - ryd,
                    ellipse.getWidth() + 2 * rxd,
                    ellipse.getHeight() + 2 * ryd);
        }
    }
}
