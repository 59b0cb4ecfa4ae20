/*
 * Lays out one node of a tree with its subtrees: the children are either stacked in a column
 * beside the node (SIDE_TOP, SIDE_BOTTOM) or put in a row (SIDE_LEFT, SIDE_NONE), and the root is
 * then moved against that block according to the alignment. layoutSubtree drives the work. It
 * shifts the root and each already laid out child subtree to opposite sides of a reference line at
 * 0, stacks the children with the spacing between them, and merges them into the root's
 * LayoutNode. It then rebuilds the bends of each child edge with buildEdgePoints and finally adds
 * the bends of the edge to the parent with addBendPoints. The direction, alignment, mode and the
 * two spacings are the state shared by all of these steps.
 */
package app.layout2;

import app.layout.NodeBounds;
import app.layout.BooleanData;
import app.layout.LayoutGraph;
import app.layout.BendList;
import app.linked.Edge;
import app.linked.Node3;
import app.geom.Interval;
import app.geom.Point2;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;

/**
 * A node-based layout class for placing the subtrees of a node either
 * horizontally or vertically next to it, aligning the children to each other.
 */
public class TreeNodeLayout extends NodeLayoutBase implements Layoutable, Cloneable {

    /**
     * Constant for top.
     */
    public static final byte SIDE_TOP = 1;
    /**
     * Constant for bottom.
     */
    public static final byte SIDE_BOTTOM = 3;
    /**
     * Constant for left.
     */
    public static final byte SIDE_LEFT = 2;
    /**
     * Constant for none.
     */
    public static final byte SIDE_NONE = 0;

    /**
     * Places the root in front of the children.
     */
    public static final byte ALIGN_DEFAULT = 0;
    /**
     * Aligns the root with the start of the children.
     */
    public static final byte ALIGN_START = 1;
    /**
     * Center alignment.
     */
    public static final byte ALIGN_CENTER = 2;
    /**
     * Aligns the root with the middle child.
     */
    public static final byte ALIGN_END = 3;
    /**
     * Aligns the root with the end of the children.
     */
    public static final byte ALIGN_TOP_EDGE = 4;
    /**
     * Places the root behind the children.
     */
    public static final byte ALIGN_BOTTOM_EDGE = 5;
    /**
     * Like {@link #ALIGN_BOTTOM_EDGE}, also shifting the root by the port offsets.
     */
    public static final byte ALIGN_LEFT_EDGE = 6;
    /**
     * Like {@link #ALIGN_DEFAULT}, also shifting the root by the port offsets.
     */
    public static final byte ALIGN_RIGHT_EDGE = 7;
    /**
     * Mode with two bends per child edge.
     */
    public static final byte PLACEMENT_INSIDE = 1;
    /**
     * Mode with one bend per child edge.
     */
    public static final byte PLACEMENT_OUTSIDE = 2;
    /**
     * Mode that leaves the edges untouched.
     */
    public static final byte PLACEMENT_ABOVE = 3;
    /**
     * Mode constant.
     */
    public static final byte PLACEMENT_BELOW = 4;

    /**
     * Index values passed to LayoutNode.interval(int) to pick which side of a layout node the
     * returned interval describes.
     */
    private static final int POSITION_TOP = 0;
    private static final int POSITION_LEFT = 1;
    private static final int POSITION_BOTTOM = 2;
    private static final int POSITION_RIGHT = 3;

    /**
     * Creates a new TreeNodeLayout object with default parameters.
     */
    public TreeNodeLayout() {
        // All constructors chain to the five-argument one, so a default instance gets SIDE_NONE,
        // ALIGN_CENTER, PLACEMENT_INSIDE and a spacing of 40 in both directions; the field
        // initializers for alignment and mode are always overwritten.
        this(SIDE_NONE, ALIGN_CENTER, PLACEMENT_INSIDE, 40.0d, 40.0d);
    }

    /**
     * A constructor for setting the layout parameters.
     *
     * @param direction the direction
     * @param px the vertical spacing
     * @param py the horizontal spacing
     */
    public TreeNodeLayout(byte direction, double px, double py) {
        this(direction, ALIGN_CENTER, PLACEMENT_INSIDE, px, py);
    }

    /**
     * A constructor for setting the layout parameters.
     *
     * @param direction the direction
     * @param alignment the alignment
     * @param px the vertical spacing
     * @param py the horizontal spacing
     */
    public TreeNodeLayout(byte direction, byte alignment, double px, double py) {
        this(direction, alignment, PLACEMENT_INSIDE, px, py);
    }

    /**
     * A constructor for setting the layout parameters.
     *
     * @param direction the direction
     * @param alignment the alignment
     * @param mode the mode
     * @param px the vertical spacing
     * @param py the horizontal spacing
     */
    public TreeNodeLayout(byte direction,
                          byte alignment,
                          byte mode,
                          double px,
                          double py) {
        // The first spacing argument becomes the vertical spacing and the second becomes the
        // horizontal spacing, whatever the parameter names suggest.
        this.direction = direction;
        this.alignment = alignment;
        this.mode = mode;
        verticalSpacing = px;
        horizontalSpacing = py;
    }

    // the children are either stacked vertically beside the root or
    // placed in a row above or below it

    protected LayoutNode layoutSubtree(Node3 node, byte side) {
        // Returns the LayoutNode of node merged with the layouts fetched through getSubtreeLayout
        // for its children, so each child's subtree must already be laid out. The side argument
        // only affects the bends of the edge to the node's parent.
        NodeBounds bounds = graph.getBounds(node);
        LayoutNode sum; // the final result

        // A leaf returns its own layout node unchanged, apart from the parent-edge bends added at
        // the end.
        if (node.getChildCount() == 0) { // leaf node
            sum = getLayoutNode(node);
        } else { // at least one child
            LayoutNode temp2 = null;
            sum = getLayoutNode(node);
            Rectangle2D rootBounds = sum.getBounds();

            // Any direction other than SIDE_LEFT and SIDE_NONE, including values not among the
            // constants, takes the column branch.
            if ((direction != SIDE_LEFT) && (direction != SIDE_NONE)) {
                // children stacked vertically beside the root
                boolean firstTurn = (direction == SIDE_TOP);
                // An unbounded interval at offset 0 used as the reference line: the root is pushed
                // to one side of it and every child to the other, with half the horizontal spacing
                // on each side.
                Interval top_b = new Interval(-Double.MAX_VALUE, Double.MAX_VALUE, 0.0d);
                Interval bot_b = null;
                double center = 0.0d;
                int pos = 0;
                // Index of the middle child: for 3 children it is 1, and for 4 children it is also
                // 1, the first of the two middle ones.
                int cntr = ((node.getChildCount() % 2) == 1) ? ((node.getChildCount() - 1) / 2) : ((node.getChildCount() / 2) - 1);

                // with an even number of children the center lies between two subtrees
                boolean evenCount = ((node.getChildCount() % 2) == 0);

                // With SIDE_TOP the root goes to one side of the reference line, and with
                // SIDE_BOTTOM (or any other value here) it goes to the other; the children are
                // later moved to the opposite side in each case.
                if (firstTurn) {
                    sum.translate(-top_b.gapTo(sum.interval(POSITION_RIGHT)) + (horizontalSpacing * 0.5d), 0.0d);
                } else {
                    sum.translate(sum.interval(POSITION_LEFT).gapTo(top_b) - (horizontalSpacing * 0.5d), 0.0d);
                }
                // minDelta and maxDelta start at the node's horizontal margin and widen to cover
                // the x port offsets of all child edges. For example, a margin of 10 with offsets
                // -5 and 20 gives -5 and 20.
                double minDelta = graph.getHorizontalMargin(node);
                double maxDelta = minDelta;

                Edge edge = node.getFirstEdge();
                while (edge != null) {
                    // The child's subtree layout is reused, not recomputed, and is moved in place
                    // by the translations below.
                    LayoutNode nl = getSubtreeLayout(edge.getTarget());
                    Point2 anchor = graph.getPortOffset(edge);

                    if (minDelta > anchor.getX()) {
                        minDelta = anchor.getX();
                    }
                    if (maxDelta < anchor.getX()) {
                        maxDelta = anchor.getX();
                    }

                    if (firstTurn) {
                        nl.translate(nl.interval(POSITION_LEFT).gapTo(top_b) - (horizontalSpacing * 0.5d), 0.0d);
                    } else {
                        nl.translate(-top_b.gapTo(nl.interval(POSITION_RIGHT)) + (horizontalSpacing * 0.5d), 0.0d);
                    }

                    // After this call the child's corner has x set to 0 and y unchanged, matching
                    // the reference line.
                    nl.setCorners(nl.getX(), nl.getY(), 0.0d, nl.getY());

                    // The first child stays where it is. Each later child is moved down so that
                    // its top lies verticalSpacing below the bottom outline of the children placed
                    // so far, and that outline is then replaced by the new child's bottom.
                    if (bot_b == null) {
                        bot_b = nl.interval(POSITION_BOTTOM);
                    } else {
                        nl.translate(0.0d, -bot_b.gapTo(nl.interval(POSITION_TOP)) + verticalSpacing);
                        bot_b.assign(nl.interval(POSITION_BOTTOM));
                    }

                    // temp2 collects the extent of all children; the first child's own layout node
                    // becomes the accumulator, so later children are merged into it.
                    if (temp2 == null) {
                        temp2 = nl;
                    } else {
                        temp2.mergeFrom(nl);
                    }
                    // center ends as the y of the middle child, or for an even count the mean of
                    // the two middle children's y. For example, with children at y 0 and 100 at
                    // indices 1 and 2 out of 4, center becomes 50.
                    if (pos == cntr) {
                        center = nl.getY();
                    } else if (evenCount && (pos == (cntr + 1))) {
                        center = (center + nl.getY()) * 0.5d;
                    }
                    // Old bends of the child edge are cleared here, before the final bends are
                    // built after the root has been placed.
                    resetEdgePoints(null, nl, edge);

                    edge = edge.getNextEdge();
                    pos++;
                }

                double dx = 0.0d;
                double dy;
                // Moves the root vertically against the children block. For example, with the root
                // at y 0 to 30, children from 100 to 300 and spacing 40: ALIGN_DEFAULT gives 30,
                // so the root's bottom sits 40 above the children; ALIGN_CENTER gives 185.
                switch (alignment) {
                case ALIGN_DEFAULT:
                    dy = temp2.getMinY() - rootBounds.getMaxY() - verticalSpacing;
                    break;
                case ALIGN_START:
                    // Root top is aligned with the children's top.
                    dy = temp2.getMinY() - rootBounds.getY();
                    break;
                case ALIGN_END:
                    // Root center is aligned with the middle child position computed in the loop.
                    dy = center - rootBounds.getCenterY();
                    break;
                case ALIGN_TOP_EDGE:
                    // Root bottom is aligned with the children's bottom.
                    dy = temp2.getMaxY() - rootBounds.getMaxY();
                    break;
                case ALIGN_BOTTOM_EDGE:
                    // Root top is placed verticalSpacing below the children's bottom.
                    dy = temp2.getMaxY() - rootBounds.getMinY() + verticalSpacing;
                    break;
                case ALIGN_LEFT_EDGE:
                    dy = temp2.getMaxY() - rootBounds.getMinY() + verticalSpacing;
                    // Same vertical placement as ALIGN_BOTTOM_EDGE, plus a horizontal shift taken
                    // from the margin or the port offsets.
                    dx = computeLeftOffset(graph.getHorizontalMargin(node), minDelta, maxDelta);
                    break;
                case ALIGN_RIGHT_EDGE:
                    dy = temp2.getMinY() - rootBounds.getMaxY() - verticalSpacing;
                    dx = computeLeftOffset(graph.getHorizontalMargin(node), minDelta, maxDelta);
                    break;
                case ALIGN_CENTER:
                default:
                    // Root center is aligned with the midpoint of the children's vertical extent;
                    // unknown alignment values also end here.
                    dy = (temp2.getMaxY() + temp2.getMinY()) * 0.5d - rootBounds.getCenterY();
                    break;
                }
                // The root is moved first and only then merged with the children, so the merged
                // result holds the shifted root.
                sum.translate(dx, dy);
                sum.mergeFrom(temp2);
            } else { // children in a row above or below the root
                // Row branch, taken for SIDE_LEFT and SIDE_NONE. It mirrors the column branch with
                // the axes swapped: root and children are separated vertically and the children
                // are placed one after another horizontally.
                double x = Double.MAX_VALUE;
                double y = -Double.MAX_VALUE;
                Interval top_b = new Interval(-Double.MAX_VALUE, Double.MAX_VALUE, 0.0d);
                // With SIDE_NONE the root is moved to one side of the horizontal reference line,
                // and with SIDE_LEFT to the other.
                boolean firstTurn = (direction == SIDE_NONE);
                Interval bot_b = null;
                double center = 0.0d;
                int pos = 0;

                // Middle-child index, computed as in the column branch.
                int cntr = ((node.getChildCount() % 2) == 1) ? ((node.getChildCount() - 1) / 2) : ((node.getChildCount() / 2) - 1);

                // with an even number of children the center lies between two subtrees
                boolean evenCount = ((node.getChildCount() % 2) == 0);

                if (firstTurn) {
                    sum.translate(0.0d, sum.interval(POSITION_BOTTOM).gapTo(top_b) - (verticalSpacing * 0.5d));
                } else {
                    sum.translate(0.0d, -top_b.gapTo(sum.interval(POSITION_TOP)) + (verticalSpacing * 0.5d));
                }

                // Tracks the extremes of the node's vertical margin and of the y port offsets of
                // the child edges.
                double minDelta = graph.getVerticalMargin(node);
                double maxDelta = minDelta;
                Edge edge = node.getFirstEdge();
                while (edge != null) {
                    LayoutNode nl = getSubtreeLayout(edge.getTarget());
                    Point2 anchor = graph.getPortOffset(edge);

                    if (minDelta > anchor.getY()) {
                        minDelta = anchor.getY();
                    }
                    if (maxDelta < anchor.getY()) {
                        maxDelta = anchor.getY();
                    }

                    if (firstTurn) {
                        nl.translate(0.0d, -top_b.gapTo(nl.interval(POSITION_TOP)) + (verticalSpacing * 0.5d));
                    } else {
                        nl.translate(0.0d, nl.interval(POSITION_BOTTOM).gapTo(top_b) - (verticalSpacing * 0.5d));
                    }

                    // After this call the child's corner keeps its x and has y set to 0.
                    nl.setCorners(nl.getX(), nl.getY(), nl.getX(), 0.0d);

                    if (bot_b == null) {
                        bot_b = nl.interval(POSITION_LEFT);
                    } else {
                        // Each later child is shifted horizontally by the gap between the outline
                        // kept so far and its own right-side interval plus horizontalSpacing; the
                        // kept outline then becomes this child's left side.
                        nl.translate(-bot_b.gapTo(nl.interval(POSITION_RIGHT)) + horizontalSpacing, 0.0d);
                        bot_b.assign(nl.interval(POSITION_LEFT));
                    }

                    x = Math.min(x, nl.getX());
                    y = Math.max(y, nl.getX());

                    if (temp2 == null) {
                        temp2 = nl;
                    } else {
                        temp2.mergeFrom(nl);
                    }

                    // center ends as the x of the middle child, or the mean of the two middle
                    // children for an even count.
                    if (pos == cntr) {
                        center = nl.getX();
                    } else if (evenCount && (pos == (cntr + 1))) {
                        center = (center + nl.getX()) * 0.5d;
                    }
                    resetEdgePoints(null, nl, edge);
                    edge = edge.getNextEdge();
                    pos++;
                }

                double dx;
                double dy = 0.0d;
                // Moves the root horizontally against the children row, with the same cases as the
                // column branch on the x axis. For example, root x 0 to 50, children 200 to 600
                // and spacing 40: ALIGN_DEFAULT gives 110 and ALIGN_CENTER gives 375.
                switch (alignment) {
                case ALIGN_DEFAULT:
                    dx = temp2.getMinX() - rootBounds.getMaxX() - horizontalSpacing;
                    break;
                case ALIGN_START:
                    dx = temp2.getMinX() - rootBounds.getX();
                    break;
                case ALIGN_END:
                    dx = center - rootBounds.getCenterX();
                    break;
                case ALIGN_TOP_EDGE:
                    dx = temp2.getMaxX() - rootBounds.getMaxX();
                    break;
                case ALIGN_BOTTOM_EDGE:
                    dx = temp2.getMaxX() - rootBounds.getMinX() + horizontalSpacing;
                    break;
                case ALIGN_LEFT_EDGE:
                    dx = temp2.getMaxX() - rootBounds.getMinX() + horizontalSpacing;
                    // Same horizontal placement as ALIGN_BOTTOM_EDGE, plus a vertical shift from
                    // computeRightOffset.
                    dy = computeRightOffset(graph.getVerticalMargin(node), minDelta, maxDelta);
                    break;
                case ALIGN_RIGHT_EDGE:
                    dx = temp2.getMinX() - rootBounds.getMaxX() - horizontalSpacing;
                    dy = computeRightOffset(graph.getVerticalMargin(node), minDelta, maxDelta);
                    break;
                case ALIGN_CENTER:
                default:
                    dx = (temp2.getMaxX() + temp2.getMinX()) * 0.5d
                      - rootBounds.getCenterX();
                    break;
                }

                // As in the column branch, the root is moved before the children are merged in.
                sum.translate(dx, dy);
                sum.mergeFrom(temp2);
            }

            // Second pass over the child edges, run only after the root is in its final place, so
            // the bends can use the final child positions. applyEdge then records each edge in the
            // merged result.
            Edge edge = node.getFirstEdge();
            while (edge != null) {
                LayoutNode child = getSubtreeLayout(edge.getTarget());
                buildEdgePoints(bounds, child, edge);

                sum.applyEdge(graph, edge);

                edge = edge.getNextEdge();
            }
        }

        // Only a node with a parent edge gets those bends, so the tree root skips this step.
        if (node.getParentEdge() != null) {
            // bends of the edge to the parent
            BendList bends = graph.getBendList(node.getParentEdge());
            addBendPoints(graph, node, bounds, sum, node.getParentEdge(), bends, side);
        }

        return sum; // return accumulated results
    }

    /**
     * Gives the horizontal root shift for ALIGN_LEFT_EDGE and ALIGN_RIGHT_EDGE in the column
     * branch. With PLACEMENT_INSIDE it is always the negated margin. Otherwise SIDE_TOP uses the
     * smallest and SIDE_BOTTOM the largest tracked offset. For example, with a margin of 10 and
     * offsets -5 and 20, it returns 5 for SIDE_TOP and -20 for SIDE_BOTTOM.
     */
    private double computeLeftOffset(final double defaultValue,
                                     final double minDelta,
                                     final double maxDelta) {
        if (PLACEMENT_INSIDE == mode) {
            return -defaultValue;
        }
        switch (direction) {
        case SIDE_TOP:
            return -minDelta;
        case SIDE_BOTTOM:
            return -maxDelta;
        default:
            return -defaultValue;
        }
    }

    /**
     * Vertical counterpart for the row branch. Outside PLACEMENT_INSIDE, SIDE_NONE uses the
     * negated largest and SIDE_LEFT the negated smallest tracked y offset; any other direction
     * gets the negated margin.
     */
    private double computeRightOffset(final double defaultValue,
                                      final double minDelta,
                                      final double maxDelta) {
        if (PLACEMENT_INSIDE == mode) {
            return -defaultValue;
        }
        switch (direction) {
        case SIDE_NONE:
            return -maxDelta;
        case SIDE_LEFT:
            return -minDelta;
        default:
            return -defaultValue;
        }
    }

    /**
     * Appends routing points for the edge from the parent to this node onto child, which
     * layoutSubtree passes as the node's merged layout; bounds are the node's own bounds. The
     * points depend on this layout's direction, on the side argument, and on which port side flag
     * of the edge is set. In each if/else chain only the first set flag counts.
     */
    protected void addBendPoints(LayoutGraph graph,
                                 Node3 node,
                                 NodeBounds bounds,
                                 LayoutNode child,
                                 Edge edge,
                                 BendList bends,
                                 byte side) {
        // the sides -2 and -1 get no bends
        if ((side != -2) && (side != -1)) {
            // Edges without stored flags get a flag object built from 0 instead of null, so the
            // checks below can run.
            BooleanData data = BooleanData.forEdge(graph, edge);
            if (data == null) {
                data = BooleanData.of((byte) 0);
            }

            // x1 and y1 are the right and bottom edges of the node's bounds.
            double x1 = bounds.getX() + bounds.getWidth();
            double y1 = bounds.getY() + bounds.getHeight();
            // Bends sit half or a quarter of the spacing away from the node. For example, a
            // vertical spacing of 40 puts them 20 or 10 away.
            double dAv = verticalSpacing * 0.5d;
            double dAh = horizontalSpacing * 0.5d;
            double dBv = verticalSpacing * 0.25d;
            double dBh = horizontalSpacing * 0.25d;

            // the bends depend on the side and the free port sides of the edge
            switch (direction) {
            // For the column-to-the-right case, side SIDE_NONE or SIDE_BOTTOM first routes around
            // according to the port flags. SIDE_BOTTOM then adds two more points half a spacing
            // above the child.
            case SIDE_TOP:
                switch (side) {
                case SIDE_NONE:
                case SIDE_BOTTOM:
                    if (data.isRight()) {
                        child.addPoint(child.getMaxX() + dAh, child.getY());
                    } else if (data.isBottom()) {
                        child.addPoint(child.getX(), y1 + dAv);
                        child.addPoint(child.getMaxX() + dAh, child.getY());
                    } else if (data.isLeft()) {
                        child.addPoint(bounds.getX() - dBh, child.getY());
                    }
                    if (side == SIDE_BOTTOM) {
                        child.addPoint(child.getX(), child.getMinY() - dAv);
                        child.addPoint(child.getMinX(), child.getMinY() - dAv);
                    }
                    break;
                case SIDE_TOP:
                    if (data.isTop()) {
                        child.addPoint(child.getX(), bounds.getY() - dAv);
                    } else if (data.isBottom()) {
                        child.addPoint(child.getX(), y1 + dAv);
                    } else if (data.isLeft()) {
                        child.addPoint(bounds.getX() - dBh, child.getY());
                        child.addPoint(child.getX(), bounds.getY() - dAv);
                    }
                    break;
                case SIDE_LEFT:
                    if (data.isRight()) {
                        child.addPoint(child.getMaxX() + dAh, child.getY());
                    } else if (data.isTop()) {
                        child.addPoint(child.getX(), bounds.getY() - dAv);
                        child.addPoint(child.getMaxX() + dAh, child.getY());
                    } else if (data.isLeft()) {
                        child.addPoint(bounds.getX() - dBh, child.getY());
                    }
                    break;
                default:
                    break;
                }
                break;
            // Mirror of the SIDE_TOP case. Right-side routes use the node's right edge x1, and
            // SIDE_TOP adds the closing points toward the child's maximum x.
            case SIDE_BOTTOM:
                switch (side) {
                case SIDE_NONE:
                case SIDE_TOP:
                    if (data.isRight()) {
                        child.addPoint(x1 + dBh, child.getY());
                    } else if (data.isBottom()) {
                        child.addPoint(child.getX(), y1 + dAv);
                        child.addPoint(child.getMinX() - dAh, child.getY());
                    } else if (data.isLeft()) {
                        child.addPoint(bounds.getX() - dAh, child.getY());
                    }
                    if (side == SIDE_TOP) {
                        child.addPoint(child.getX(), child.getMinY() - dAv);
                        child.addPoint(child.getMaxX(), child.getMinY() - dAv);
                    }
                    break;
                case SIDE_BOTTOM:
                    if (data.isTop()) {
                        child.addPoint(child.getX(), bounds.getY() - dAv);
                    } else if (data.isBottom()) {
                        child.addPoint(child.getX(), y1 + dAv);
                    } else if (data.isRight()) {
                        child.addPoint(x1 + dBh, child.getY());
                        child.addPoint(child.getX(), bounds.getY() - dAv);
                    }
                    break;
                case SIDE_LEFT:
                    if (data.isRight()) {
                        child.addPoint(x1 + dBh, child.getY());
                    } else if (data.isTop()) {
                        child.addPoint(child.getX(), bounds.getY() - dAv);
                        child.addPoint(child.getMinX() - dAh, child.getY());
                    } else if (data.isLeft()) {
                        child.addPoint(child.getMinX() - dBh, child.getY());
                    }
                    break;
                default:
                    break;
                }
                break;
            // Row case for SIDE_NONE; bottom routes use a quarter of the vertical spacing below
            // y1.
            case SIDE_NONE:
                switch (side) {
                case SIDE_NONE:
                    if (data.isRight()) {
                        child.addPoint(x1 + dAh, child.getY());
                    } else if (data.isBottom()) {
                        child.addPoint(child.getX(), y1 + dBv);
                        child.addPoint(bounds.getX() - dAh, child.getY());
                    } else if (data.isLeft()) {
                        child.addPoint(bounds.getX() - dAh, child.getY());
                    }
                    break;
                case SIDE_TOP:
                    if (data.isTop()) {
                        child.addPoint(child.getX(), bounds.getY() - dAv);
                    } else if (data.isBottom()) {
                        child.addPoint(child.getX(), y1 + dBv);
                    } else if (data.isLeft()) {
                        child.addPoint(bounds.getX() - dAh, child.getY());
                        child.addPoint(child.getX(), child.getMinY() - dAv);
                    }
                    break;
                case SIDE_LEFT:
                case SIDE_BOTTOM:
                    if (data.isRight()) {
                        child.addPoint(x1 + dAh, child.getY());
                        child.addPoint(child.getX(), child.getMinY() - dAv);
                    } else if (data.isTop()) {
                        child.addPoint(child.getX(), bounds.getY() - dAv);
                    } else if (data.isBottom()) {
                        child.addPoint(child.getX(), y1 + dBv);
                    }
                    // Only SIDE_LEFT adds the two closing points half a spacing left of the child,
                    // running from its y down to its maximum y.
                    if (side == SIDE_LEFT) {
                        child.addPoint(child.getMinX() - dAh, child.getY());
                        child.addPoint(child.getMinX() - dAh, child.getMaxY());
                    }
                    break;
                default:
                    break;
                }
                break;
            // Row case for SIDE_LEFT. Top routes use a quarter spacing above the bounds, and
            // SIDE_NONE closes with two points left of the child, running up to its minimum y.
            case SIDE_LEFT:
                switch (side) {
                case SIDE_NONE:
                case SIDE_BOTTOM:
                    if (data.isRight()) {
                        child.addPoint(x1 + dAh, child.getY());
                        child.addPoint(child.getX(), child.getMaxY() + dAv);
                    } else if (data.isTop()) {
                        child.addPoint(child.getX(), bounds.getY() - dBv);
                    } else if (data.isBottom()) {
                        child.addPoint(child.getX(), y1 + dAv);
                    }
                    if (side == SIDE_NONE) {
                        child.addPoint(child.getMinX() - dAh, child.getY());
                        child.addPoint(child.getMinX() - dAh, child.getMinY());
                    }
                    break;
                case SIDE_TOP:
                    if (data.isTop()) {
                        child.addPoint(child.getX(), bounds.getY() - dBv);
                    } else if (data.isBottom()) {
                        child.addPoint(child.getX(), child.getMaxY() + dAv);
                    } else if (data.isLeft()) {
                        child.addPoint(bounds.getX() - dAh, child.getY());
                        child.addPoint(child.getX(), child.getMaxY() + dAv);
                    }
                    break;
                case SIDE_LEFT:
                    if (data.isRight()) {
                        child.addPoint(x1 + dAh, child.getY());
                    } else if (data.isTop()) {
                        child.addPoint(child.getX(), bounds.getY() - dBv);
                        child.addPoint(bounds.getX() - dAh, child.getY());
                    } else if (data.isLeft()) {
                        child.addPoint(bounds.getX() - dAh, child.getY());
                    }
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            // Called once after all points for this edge have been added, including when no case
            // added any.
            child.finish();
        }
    }

    /**
     * Clears every bend of the edge's bend list; the bounds and child arguments are not read.
     */
    protected void resetEdgePoints(final NodeBounds bounds, final LayoutNode child,
                                   final Edge edge) {
        final BendList bends = graph.getBendList(edge);
        bends.clear();
    }

    /**
     * Rebuilds the bends of a child edge from the port offset of the parent and the child's final
     * position, then hands them to the child layout through applyBends.
     */
    protected void buildEdgePoints(NodeBounds bounds, LayoutNode nl, Edge edge) {
        // PLACEMENT_ABOVE keeps whatever the bend list holds and does not call applyBends.
        if (mode == PLACEMENT_ABOVE) {
            return;
        }
        // The list is cleared before every rebuild, so repeated layouts do not pile up bends.
        BendList bends = graph.getBendList(edge);
        bends.clear();

        switch (mode) {
        // Two setOffset calls per edge. For a row they use the parent port x and the child x with
        // y 0; for a column they use y 0 and the parent port y and child y, and that column path
        // returns early after applyBends.
        case PLACEMENT_INSIDE:
            Point2 parentPoint = graph.getPortOffset(edge);
            if (direction == SIDE_LEFT || direction == SIDE_NONE) {
                bends.setOffset(parentPoint.x, 0.0d);
                bends.setOffset(nl.getX(), 0.0d);
            } else {
                bends.setOffset(0.0d, parentPoint.y);
                bends.setOffset(0.0d, nl.getY());
                nl.applyBends(bends);
                return;
            }
            nl.applyBends(bends);
            break;
        // One setOffset call per edge, combining the child's x with the port y for rows, or the
        // port x with the child's y for columns.
        case PLACEMENT_OUTSIDE:
            parentPoint = graph.getPortOffset(edge);

            if (direction == SIDE_LEFT || direction == SIDE_NONE) {
                bends.setOffset(nl.getX(), parentPoint.y);
            } else {
                bends.setOffset(parentPoint.x, nl.getY());
            }
            nl.applyBends(bends);
            break;
        // PLACEMENT_BELOW and unknown modes apply the now empty bend list.
        default:
            // no bends
            nl.applyBends(bends);
            break;
        }
    }

    /**
     * Returns the direction.
     *
     * @return Returns the direction.
     * @see #setDirection
     */
    public byte getDirection() {
        return direction;
    }

    /**
     * Sets the direction.
     * @param direction The direction to set.
     * @see #getDirection
     */
    public void setDirection(byte direction) {
        this.direction = direction;
    }

    /**
     * Returns the alignment.
     * @return Returns the alignment.
     * @see #ALIGN_DEFAULT
     * @see #ALIGN_START
     * @see #ALIGN_CENTER
     * @see #ALIGN_END
     * @see #ALIGN_TOP_EDGE
     * @see #ALIGN_BOTTOM_EDGE
     * @see #ALIGN_LEFT_EDGE
     * @see #ALIGN_RIGHT_EDGE
     * @see #setAlignment
     */
    public byte getAlignment() {
        return alignment;
    }

    /**
     * Sets the alignment.
     * @param alignment The alignment to set.
     * @see #ALIGN_DEFAULT
     * @see #ALIGN_START
     * @see #ALIGN_CENTER
     * @see #ALIGN_END
     * @see #ALIGN_TOP_EDGE
     * @see #ALIGN_BOTTOM_EDGE
     * @see #ALIGN_LEFT_EDGE
     * @see #ALIGN_RIGHT_EDGE
     * @see #getAlignment
     */
    public void setAlignment(byte alignment) {
        this.alignment = alignment;
    }

    /**
     * Returns -2 for PLACEMENT_ABOVE, one of the side values addBendPoints skips, and the
     * direction in every other mode.
     */
    protected byte getPortSide(Node3 node) {
        if (mode == PLACEMENT_ABOVE) {
            return -2;
        }
        return direction;
    }

    /**
     * Returns the mode.
     *
     * @return Returns the mode.
     * @see #setMode
     */
    public byte getMode() {
        return mode;
    }

    /**
     * Sets the mode.
     *
     * @param mode The mode to set.
     * @see #getMode
     */
    public void setMode(byte mode) {
        this.mode = mode;
    }

    /**
     * Gap between children stacked in a column and between root and children in the vertical
     * cases; the horizontal spacing plays the same part on the x axis.
     */
    private double verticalSpacing;
    private double horizontalSpacing;

    /**
     * Returns the verticalSpacing.
     *
     * @return Returns the verticalSpacing.
     * @see #setVerticalSpacing
     */
    public double getVerticalSpacing() {
        return verticalSpacing;
    }

    /**
     * Sets the verticalSpacing.
     *
     * @param verticalSpacing The verticalSpacing to set.
     * @see #getVerticalSpacing
     */
    public void setVerticalSpacing(double verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
    }

    /**
     * Returns the horizontalSpacing.
     *
     * @return Returns the horizontalSpacing.
     * @see #setHorizontalSpacing
     */
    public double getHorizontalSpacing() {
        return horizontalSpacing;
    }

    /**
     * Sets the horizontalSpacing.
     *
     * @param horizontalSpacing The horizontalSpacing to set.
     * @see #getHorizontalSpacing
     */
    public void setHorizontalSpacing(double horizontalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
    }

    /**
     * Returns the comparator for the children, depending on the direction.
     */
    public Comparator getComparator() {
        // Row directions order children with the descending comparator, and all other directions
        // with the ascending one.
        if ((direction == SIDE_NONE) || (direction == SIDE_LEFT)) {
            return DESCENDING_COMPARATOR;
        }
        return ASCENDING_COMPARATOR;
    }

    /**
     * Field defaults only matter before a constructor assigns them; every constructor sets
     * direction, alignment and mode.
     */
    private byte direction = SIDE_NONE;
    private byte alignment = ALIGN_START;
    private byte mode = PLACEMENT_INSIDE;
    /**
     * Shared, stateless-looking instances built once per class; the boolean picks ascending or
     * descending order.
     */
    private static final Comparator ASCENDING_COMPARATOR = new OrderComparator(true);
    private static final Comparator DESCENDING_COMPARATOR = new OrderComparator(false);
}
