package app.layout2;

import app.geom.Range;
import app.linked.ChainList;
import app.linked.DataProvider;
import app.graph.DepthSink;
import app.linked.Edge;
import app.linked.Node3;
import app.layout.LayoutGraph;

import java.util.Comparator;

/**
 * Arranges the children of a node in a row with a specified gap separating
 * them, and places the parent above them.
 */
public class SpacedLayout implements Strategy {

    /**
     * The vertical distance between the parent and the top of its children.
     */
    private double verticalGap = 30;

    /**
     * The minimum horizontal separation between two neighboring nodes.
     */
    private double horizontalGap = 30;

    /**
     * Returns the vertical distance between the parent and the top of its
     * children.
     *
     * @return The vertical gap.
     * @see #setVerticalGap(double)
     */
    public double getVerticalGap() {
        return verticalGap;
    }

    /**
     * Sets the vertical distance between the parent and the top of its
     * children.
     *
     * @param value The vertical gap to set.
     * @see #getVerticalGap()
     */
    public void setVerticalGap(double value) {
        verticalGap = value;
    }

    /**
     * Returns the minimum horizontal separation between two neighboring nodes.
     *
     * @return The minimum horizontal separation between child nodes.
     * @see #setHorizontalGap(double)
     */
    public double getHorizontalGap() {
        return horizontalGap;
    }

    /**
     * Sets the minimum horizontal separation between two neighboring nodes.
     *
     * @param value The minimum horizontal gap to set.
     * @see #getHorizontalGap()
     */
    public void setHorizontalGap(double value) {
        horizontalGap = value;
    }

    /**
     * All children are assigned an equal depth (zero).
     */
    public void assignDepths(Node3 root, DepthSink depths) {
        int counter_ = TreeLayoutBase.counter;
        Edge e = root.firstOutEdge();
        while (e != null) {
            // Every child is given depth 0.
            depths.setInt(e.target(), 0);

            e = e.nextOutEdge();
            if(counter_ != 0) {
                break;
            }
        }
    }

    public Comparator comparator() {
        return new EdgeLengthComparator();
    }

    public ElementBox layout(DataProvider cp, DataProvider dp,
            LayoutGraph graph, Node3 root, byte self) {
        int counter_ = TreeLayoutBase.counter;

        ElementBox box = (ElementBox) cp.get(root);
        if (root.outDegree() == 0) {
            return box;
        }

        Range setBounds = new Range(0.0);
        Range interval = new Range(0.0);
        final double intraGap = horizontalGap;

        //the smallest top of the children boxes
        double maxLeft = Double.MAX_VALUE;
        double xLeft;

        //place the children one after the other.
        Edge edge = root.firstOutEdge();
        while (true) {
            if (edge == null) {
                xLeft = interval.value();
                break;
            }
            Node3 n = edge.target();
            graph.setPath(edge, new ChainList());

            ElementBox cb = (ElementBox) dp.get(n);
            // Each child is first moved so its border clears the row reached so far.
            cb.translate(0.0, cb.getBorder(2).distanceTo(setBounds));
            // Then it is pulled left up to the row built so far, keeping a gap of horizontalGap.
            cb.translate(-(Math.min(interval.distanceTo(cb.getBorder(3)),
                    cb.getX() - interval.value()) - intraGap), 0.0);
            interval.merge(cb.getBorder(1));
            // Adds a band 20 high at the child's x so the next child keeps clear of this edge
            // position.
            interval.merge(new Range(-Double.MAX_VALUE, 20.0, cb.getX()));
            double top = Math.min(maxLeft, cb.getMinY());
            if (counter_ != 0) {
                xLeft = top;
                break;
            }
            maxLeft = top;

            edge = edge.nextOutEdge();
        }

        //center the root over its children and move it above them.
        double targetLeft = (xLeft + intraGap) * 0.5;
        double rootX = graph.widthOf(root);
        double rootTop = box.getNodeMinY();
        // Moves the root to sit verticalGap above the highest child top.
        box.translate(targetLeft - rootX, maxLeft - rootTop - verticalGap);
        double translateY = rootTop + (maxLeft - rootTop - verticalGap);
        // The edge bends run at half the vertical gap above the children.
        double newPos = maxLeft - verticalGap * 0.5;

        edge = root.firstOutEdge();
        while (edge != null) {
            ElementBox cb = (ElementBox) dp.get(edge.target());

            cb.addSegment(cb.getX(), cb.getY(), cb.getX(), newPos);
            cb.addPoint(cb.getX(), newPos);
            cb.addSegment(cb.getX(), cb.getY(), graph.edgePoint(edge).x,
                    newPos);
            cb.addPoint(graph.edgePoint(edge).x, newPos);
            cb.setBends(graph.bendsOf(edge));

            box.add(cb);

            edge = edge.nextOutEdge();
            if(counter_ != 0) {
                return box;
            }
        }

        if (root.inDegree() > 0) {
            switch (self) {
                // Without the counter, any direction other than 1, 2 or 3 returns with no
                // connection point.
                default:
                    if (counter_ == 0) {
                        return box;
                    }
                    // fall through
                case 1:
                    box.addPoint(box.getX(),
                            box.getMinY() - getHorizontalGap());
                    box.addPoint(box.getNodeMinX(), box.getY());
                    box.commit();
                    if (counter_ == 0) {
                        return box;
                    }
                    // fall through
                case 3:
                    box.addPoint(box.getX(),
                            box.getMinY() - getHorizontalGap());
                    box.addPoint(box.getMinX(), box.getY());
                    box.commit();
                    if (counter_ == 0) {
                        return box;
                    }
                    // fall through
                case 2:
                    box.addPoint(box.getX(),
                            box.getMinY() - getHorizontalGap());
                    box.addPoint(box.getMinX() - getHorizontalGap(), box.getY());
                    box.addPoint(box.getX(), box.getNodeMinY());
                    box.commit();
            }
        }

        return box;
    }
    
    public LayoutStep createStep(GroupingFeature hp, LayoutGraph graph, Node3 root) {
        // No extra step is needed for this strategy; callers must accept null.
        return null;
    }
}
