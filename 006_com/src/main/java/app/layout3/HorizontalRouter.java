/*
 * Handles each pair of nodes reported by the sweep overlap finder. For a pair whose reported
 * interval is at least 10 long and whose nodes are apart along x, it adds guide shapes for the
 * horizontal gap between them to the shared collections. In collecting mode it adds a bracket
 * across the gap, which is also registered as a handle, and two triple-edge boxes, each placed one
 * gap width beyond the far side of a node. In snapping mode it adds three snap segments: each node
 * centre mirrored about the other, and the midpoint between them. Two mirrored branches cover
 * lower-left-of-upper and upper-left-of-lower.
 */
package app.layout3;

import app.geom.Point2;
import app.linked.Node3;
import graph.transform.ItemTags;
import java.util.Collection;

class HorizontalRouter extends SweepOverlapFinder {
    /**
     * Graph whose node realizers supply every coordinate used here.
     */
    private final Graph parent;
    /**
     * Receives every shape created here. Only the brackets also go into handles.
     */
    private final Collection shapes;
    private final Collection handles;
    private final EditHandler layout;

    HorizontalRouter(EditHandler layout, Graph parent, Collection shapes, Collection handles) {
        this.layout = layout;
        this.parent = parent;
        this.shapes = shapes;
        this.handles = handles;
    }

    /**
     * The open flag becomes TRUE or FALSE in every tag, and all shapes are placed at the midpoint
     * of the nodes' shared y range.
     */
    protected void handleOverlap(Node3 lower, Node3 upper, boolean open, double min, double max) {
        boolean b = NodeRealizer.debugFlag;

        // Ignore overlaps shorter than 10
        if (max - min < 10) return;

        NodeRealizer lowerRealizer = parent.getNodeRealizer(lower);
        // lowerX is the centre x of the lower node. The snap positions are derived from it.
        double lowerX1 = lowerRealizer.getX(), lowerX2 = lowerX1 + lowerRealizer.getWidth();
        double lowerX = (lowerX1 + lowerX2) * 0.5;

        NodeRealizer upperRealizer = parent.getNodeRealizer(upper);
        double upperX1 = upperRealizer.getX(), upperX2 = upperX1 + upperRealizer.getWidth();

        // Combined vertical extent of both nodes
        double y1 = Math.min(lowerRealizer.getY(), upperRealizer.getY());
        // The latitudes widen the combined y span by the handler's margin on both sides. Every
        // shape uses them as its extent.
        double y2 = Math.max(lowerRealizer.getY() + lowerRealizer.getHeight(),
                upperRealizer.getY() + upperRealizer.getHeight());

        double latitude1 = y1 - EditHandler.getMargin(layout),
                latitude2 = y2 + EditHandler.getMargin(layout);

        // overlapY1..overlapY2 is the y range the two nodes share. Its midpoint is the y of every
        // shape added below.
        double overlapY1 = Math.max(lowerRealizer.getY(), upperRealizer.getY());
        double overlapY2 = Math.min(lowerRealizer.getY() + lowerRealizer.getHeight(),
                upperRealizer.getY() + upperRealizer.getHeight());

        // Tags for each node and for the pair
        Object lowerTag = ItemTags.tagOf(lower, open ? Boolean.TRUE : Boolean.FALSE);
        Object upperTag = ItemTags.tagOf(upper, open ? Boolean.TRUE : Boolean.FALSE);
        Object compoundTag;

        // Pair tag lists the lower-ranked node first
        if (lower.getRank() < upper.getRank()) {
            compoundTag = ItemTags.tagOf(lower, upper,
                    open ? Boolean.TRUE : Boolean.FALSE);

            if (b)
                compoundTag = ItemTags.tagOf(upper, lower, open ? Boolean.TRUE : Boolean.FALSE);
        } else {
            // Equal ranks also take this branch, so upper is listed first.
            compoundTag = ItemTags.tagOf(upper, lower,
                    open ? Boolean.TRUE : Boolean.FALSE);
        }

        double overlapMidY = 0.5 * (overlapY1 + overlapY2);

        // Lower lies entirely to the left of upper, so the gap runs from lowerX2 to upperX1.
        // Example: lower spans 0..40 and upper spans 100..160. The gap is 60 wide, the bracket is
        // centred at 70, the upper box sits at 160 + 60 = 220, and the lower box sits at 0 - 60 =
        // -60.
        if (lowerX2 < upperX1) {
            if (EditHandler.isCollecting(layout)) {
                // Bracket across the gap between the nodes
                BracketFrame center = new BracketFrame(
                        (byte) 1,
                        (byte) 16,
                        new Point2((lowerX2 + upperX1) * 0.5, overlapMidY),
                        latitude1,
                        latitude2,
                        compoundTag,
                        1,
                        lowerX2, upperX1);
                shapes.add(center);
                // Only the bracket is exposed as a handle. The boxes are shapes only.
                handles.add(center);

                // Show endpoint connectors
                shapes.add(new TripleEdgeBox((byte) 1,
                        (byte) 4,
                        new Point2(upperX2 + (upperX1 - lowerX2), overlapMidY),
                        latitude1,
                        latitude2,
                        upperTag,
                        0.5,
                        upperX1, lowerX2, upperX2));

                // Mirrors the upper box to the left of the lower node, using the same gap width.
                shapes.add(new TripleEdgeBox((byte) 1,
                        (byte) 8,
                        new Point2(lowerX1 - (upperX1 - lowerX2), overlapMidY),
                        latitude1,
                        latitude2,
                        lowerTag,
                        0.5,
                        upperX1, lowerX2, lowerX1));
            }

            // Without snapping, nothing further is added for this pair.
            if (!EditHandler.isSnapping(layout)) return;

            // With the earlier example, the centres are 20 and 130. The outer segments land at 130
            // + 110 = 240 and 20 - 110 = -90, and the pair segment lands at 75.
            double upperXM = (upperX1 + upperX2) * 0.5;

            // Snapping:
            shapes.add(new SnapSegment((byte) 1,
                    (byte) 16,
                    new Point2(upperXM + (upperXM - lowerX), overlapMidY),
                    latitude1,
                    latitude2,
                    upperTag,
                    0.1));

            shapes.add(new SnapSegment((byte) 1,
                    (byte) 16,
                    new Point2(lowerX - (upperXM - lowerX), overlapMidY),
                    latitude1,
                    latitude2,
                    lowerTag,
                    0.1));

            shapes.add(new SnapSegment((byte) 1,
                    (byte) 16,
                    new Point2(0.5 * (lowerX + upperXM), overlapMidY),
                    latitude1,
                    latitude2,
                    compoundTag,
                    0.25));

            if (!b) return;
        }

        // Upper lies entirely to the left of lower. The shapes match the branch above with the two
        // nodes' roles swapped, so the gap runs from upperX2 to lowerX1.
        if (upperX2 < lowerX1) {
            if (EditHandler.isCollecting(layout)) {
                BracketFrame center = new BracketFrame(
                        (byte) 1,
                        (byte) 16,
                        new Point2((upperX2 + lowerX1) * 0.5, overlapMidY),
                        latitude1,
                        latitude2,
                        compoundTag,
                        1,
                        upperX2, lowerX1);
                shapes.add(center);
                handles.add(center);

                // The lower box sits one gap width beyond the lower node's right edge, and the
                // upper box one gap width before the upper node's left edge.
                shapes.add(new TripleEdgeBox((byte) 1,
                        (byte) 4,
                        new Point2(lowerX2 + (lowerX1 - upperX2), overlapMidY),
                        latitude1,
                        latitude2,
                        lowerTag,
                        0.5,
                        lowerX1, upperX2, lowerX2));

                shapes.add(new TripleEdgeBox((byte) 1,
                        (byte) 8,
                        new Point2(upperX1 - (lowerX1 - upperX2), overlapMidY),
                        latitude1,
                        latitude2,
                        upperTag,
                        0.5,
                        lowerX1, upperX2, upperX1));
            }

            // Snapping is checked inline here because nothing follows this branch.
            if (EditHandler.isSnapping(layout)) {
                double upperXM = (upperX1 + upperX2) * 0.5;

                // Snapping:
                shapes.add(new SnapSegment((byte) 1,
                        (byte) 16,
                        new Point2(lowerX + (lowerX - upperXM), overlapMidY),
                        latitude1,
                        latitude2,
                        lowerTag,
                        0.1));

                shapes.add(new SnapSegment((byte) 1,
                        (byte) 16,
                        new Point2(upperXM - (lowerX - upperXM), overlapMidY),
                        latitude1,
                        latitude2,
                        upperTag,
                        0.1));

                // The pair segment uses the same midpoint formula in both branches, since the
                // midpoint does not depend on which node is on the left.
                shapes.add(new SnapSegment((byte) 1,
                        (byte) 16,
                        new Point2(0.5 * (lowerX + upperXM), overlapMidY),
                        latitude1,
                        latitude2,
                        compoundTag,
                        0.25));
            }
        }
    }
}
