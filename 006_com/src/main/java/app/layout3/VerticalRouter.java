/*
 * Handles each pair of nodes reported by the sweep overlap finder. For a pair whose reported
 * interval is at least 10 long and whose nodes are apart along y, it adds guide shapes for the
 * vertical gap between them to the shared collections. In collecting mode it adds a bracket across
 * the gap, which is also a handle, and two triple-edge boxes, each one gap height beyond the far
 * side of a node. In snapping mode it adds three snap segments: each node's centre y mirrored
 * about the other, and the midpoint between them. Two mirrored branches cover minId-above-maxId
 * and the reverse.
 */
package app.layout3;

import app.geom.Point2;
import app.linked.Node3;
import graph.transform.ItemTags;
import java.util.Collection;

class VerticalRouter extends SweepOverlapFinder {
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

    VerticalRouter(EditHandler layout, Graph parent, Collection shapes, Collection handles) {
        this.layout = layout;
        this.parent = parent;
        this.shapes = shapes;
        this.handles = handles;
    }

    /**
     * The handle flag becomes TRUE or FALSE in every tag, and all shapes are placed at the
     * midpoint of the nodes' shared x range.
     */
    protected void handleOverlap(Node3 minId, Node3 maxId, boolean handle, double min, double max) {
        boolean b = NodeRealizer.debugFlag;

        // Ignore overlaps shorter than 10
        if (max - min < 10) return;

        NodeRealizer minRealizer = parent.getNodeRealizer(minId);
        double minY1 = minRealizer.getY(), minY2 = minY1 + minRealizer.getHeight();
        // minY is the centre y of the minId node. The snap positions are derived from it.
        double minY = (minY1 + minY2) * 0.5;

        NodeRealizer maxRealizer = parent.getNodeRealizer(maxId);
        double maxY1 = maxRealizer.getY(), maxY2 = maxY1 + maxRealizer.getHeight();

        // Combined horizontal extent of both nodes
        double x1 = Math.min(minRealizer.getX(), maxRealizer.getX());
        double x2 = Math.max(minRealizer.getX() + minRealizer.getWidth(),
                maxRealizer.getX() + maxRealizer.getWidth());

        // The latitudes widen the combined x span by the handler's margin on both sides. Every
        // shape uses them as its extent.
        double latitude1 = x1 - EditHandler.getMargin(layout),
                latitude2 = x2 + EditHandler.getMargin(layout);

        // overlapX1..overlapX2 is the x range the two nodes share. Its midpoint is the x of every
        // shape added below.
        double overlapX1 = Math.max(minRealizer.getX(), maxRealizer.getX());
        double overlapX2 = Math.min(minRealizer.getX() + minRealizer.getWidth(),
                maxRealizer.getX() + maxRealizer.getWidth());

        // Tags for each node and for the pair
        Object minTag = ItemTags.tagOf(minId, handle ? Boolean.TRUE : Boolean.FALSE);
        Object maxTag = ItemTags.tagOf(maxId, handle ? Boolean.TRUE : Boolean.FALSE);
        Object compoundTag;

        // Pair tag lists the lower-ranked node first
        if (minId.getRank() < maxId.getRank()) {
            compoundTag = ItemTags.tagOf(minId, maxId,
                    handle ? Boolean.TRUE : Boolean.FALSE);

            if (b)
                compoundTag = ItemTags.tagOf(maxId, minId, handle ? Boolean.TRUE : Boolean.FALSE);
        } else {
            // Equal ranks also take this branch, so maxId is listed first.
            compoundTag = ItemTags.tagOf(maxId, minId,
                    handle ? Boolean.TRUE : Boolean.FALSE);
        }

        double overlapMidX = 0.5 * (overlapX1 + overlapX2);

        // minId lies entirely above maxId, so the gap runs from minY2 to maxY1. Example: minId
        // spans 0..40 and maxId spans 100..160. The bracket is centred at y 70, maxId's box sits
        // at 160 + 60 = 220, and minId's box sits at 0 - 60 = -60.
        if (minY2 < maxY1) {
            if (EditHandler.isCollecting(layout)) {
                // Bracket across the gap between the nodes
                BracketFrame center = new BracketFrame(
                        (byte) 0,
                        (byte) 16,
                        new Point2(overlapMidX, (minY2 + maxY1) * 0.5),
                        latitude1,
                        latitude2,
                        compoundTag,
                        1,
                        minY2, maxY1);
                shapes.add(center);
                // Only the bracket is exposed as a handle.
                handles.add(center);

                // Show endpoint connectors
                shapes.add(new TripleEdgeBox((byte) 0,
                        (byte) 1,
                        new Point2(overlapMidX, maxY2 + (maxY1 - minY2)),
                        latitude1,
                        latitude2,
                        maxTag,
                        0.5,
                        maxY1, minY2, maxY2));

                // Mirrors maxId's box above minId, using the same gap height.
                shapes.add(new TripleEdgeBox((byte) 0,
                        (byte) 2,
                        new Point2(overlapMidX, minY1 - (maxY1 - minY2)),
                        latitude1,
                        latitude2,
                        minTag,
                        0.5,
                        maxY1, minY2, minY1));
            }

            // Without snapping, nothing further is added for this pair.
            if (!EditHandler.isSnapping(layout)) return;

            // With the earlier example, the centres are 20 and 130. The outer segments land at 240
            // and -90, and the pair segment lands at 75.
            double maxYM = (maxY1 + maxY2) * 0.5;

            // Snapping:
            shapes.add(new SnapSegment((byte) 0,
                    (byte) 16,
                    new Point2(overlapMidX, maxYM + (maxYM - minY)),
                    latitude1,
                    latitude2,
                    maxTag,
                    0.1));

            shapes.add(new SnapSegment((byte) 0,
                    (byte) 16,
                    new Point2(overlapMidX, minY - (maxYM - minY)),
                    latitude1,
                    latitude2,
                    minTag,
                    0.1));

            shapes.add(new SnapSegment((byte) 0,
                    (byte) 16,
                    new Point2(overlapMidX, 0.5 * (minY + maxYM)),
                    latitude1,
                    latitude2,
                    compoundTag,
                    0.25));

            if (!b) return;
        }

        // maxId lies entirely above minId. The shapes match the branch above with the two nodes'
        // roles swapped, so the gap runs from maxY2 to minY1.
        if (maxY2 < minY1) {
            if (EditHandler.isCollecting(layout)) {
                BracketFrame center = new BracketFrame(
                        (byte) 0,
                        (byte) 16,
                        new Point2(overlapMidX, (maxY2 + minY1) * 0.5),
                        latitude1,
                        latitude2,
                        compoundTag,
                        1, maxY2, minY1);
                shapes.add(center);
                handles.add(center);

                // minId's box sits one gap height below its bottom edge, and maxId's box one gap
                // height above its top edge.
                shapes.add(new TripleEdgeBox((byte) 0,
                        (byte) 1,
                        new Point2(overlapMidX, minY2 + (minY1 - maxY2)),
                        latitude1,
                        latitude2,
                        minTag,
                        0.5,
                        minY1, maxY2, minY2));

                shapes.add(new TripleEdgeBox((byte) 0,
                        (byte) 2, new Point2(overlapMidX, maxY1 - (minY1 - maxY2)),
                        latitude1,
                        latitude2,
                        maxTag,
                        0.5,
                        minY1, maxY2, maxY1));
            }

            // Snapping is checked inline here because nothing follows this branch.
            if (EditHandler.isSnapping(layout)) {
                double maxYM = (maxY1 + maxY2) * 0.5;

                // Snapping:
                shapes.add(new SnapSegment((byte) 0,
                        (byte) 16,
                        new Point2(overlapMidX, minY + (minY - maxYM)),
                        latitude1,
                        latitude2,
                        minTag,
                        0.1));

                shapes.add(new SnapSegment((byte) 0,
                        (byte) 16,
                        new Point2(overlapMidX, maxYM - (minY - maxYM)),
                        latitude1,
                        latitude2,
                        maxTag,
                        0.1));

                // The pair segment uses the same midpoint formula in both branches, since the
                // midpoint does not depend on which node is above.
                shapes.add(new SnapSegment((byte) 0,
                        (byte) 16,
                        new Point2(overlapMidX, 0.5 * (minY + maxYM)),
                        latitude1,
                        latitude2,
                        compoundTag,
                        0.25));
            }
        }
    }
}
