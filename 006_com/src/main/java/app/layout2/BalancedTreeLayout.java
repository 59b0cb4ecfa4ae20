package app.layout2;

import app.linked.DataProvider;
import app.graph.DepthSink;
import app.linked.Edge;
import app.linked.ElementList;
import app.linked.Node3;
import app.layout.LayoutGraph;

import java.util.ArrayList;

/**
 * Arranges a node's children using two distinct strategies on each side of the
 * parent. The children are laid out into two groups, one for the first half of
 * the children and one for the second half.
 */
public class BalancedTreeLayout extends TreeLayoutBase {

    public static final byte SIDE_LEFT = 0;
    public static final byte SIDE_RIGHT = 1;
    /**
     * The strategy used to lay out the children on the left side of the parent.
     * @see #getLeftStrategy
     */
    private final Strategy leftStrategy;   /**
     * The strategy used to lay out the children on the right side of the parent.
     * @see #getRightStrategy
     */
    private final Strategy rightStrategy;   /**
     * Determines the side to which nodes will be assigned.
     * @see #setSide(byte)
     */
    private byte side;

    public BalancedTreeLayout(Orientation orientation,
            Strategy leftStrategy, Strategy rightStrategy) {
        super(orientation);

        this.leftStrategy = leftStrategy;
        this.rightStrategy = rightStrategy;
    }

    public LayoutStep createStep(GroupingFeature helper,
            LayoutGraph graph, Node3 root) {

        return new BalancedLayoutStep(this, graph, root);
    }

    /**
     * This method does not perform any operation.
     */
    public void assignDepths(Node3 root, DepthSink depths) {
    }

    /**
     * Places the boxes of the two halves of the children relative to the box
     * of the root.
     *
     * @param root
     *            the root of the sub-tree to layout
     * @param dir
     *            the direction of parent relative to the root of this sub-tree
     * @return a box that contains the nodes and edges of the sub-tree
     */
    public ElementBox layout(DataProvider cp, DataProvider dp,
            LayoutGraph graph, Node3 root, byte dir) {
        int counter_ = counter;
        // A leaf returns its stored box unchanged, and the provider and graph fields are not
        // updated.
        if (root.outDegree() == 0) {
            return (ElementBox) cp.get(root);
        }

        this.provider = cp;
        this.edgeProvider = dp;
        this.graph = graph;

        contours = new ArrayList<>();

        Box rootBox = createBox(root);

        // The x and y names are swapped on purpose: the minimum x is stored as sly, and the same
        // for the other five values.
        final double sly = rootBox.getMinX();
        final double slx = rootBox.getMinY();
        final double sry = rootBox.getMaxX();
        final double srx = rootBox.getMaxY();
        final double riy = rootBox.getCenterX();
        final double rix = rootBox.getCenterY();

        ElementList left = collectLeftHalf(root);
        ElementList right = collectRightHalf(root);

        Node3 n;
        Box cb;
        Box ib;
        int start = 0;
        for (int i = 0; i < left.size(); i++) {
            n = (Node3) left.get(i);
            cb = boxOf(n);
            ib = createBox(n);
            if (counter_ != 0) {
                // Starts the right-hand loop at the side value instead of at zero.
                start = side;
                break;
            }
            if (side == SIDE_LEFT) {
                // Left-side children are aligned so their left edge meets the root's left edge and
                // their vertical centers match.
                cb.setX(-ib.getMinX() + sly);
                cb.setY(-ib.getCenterY() + rix);

                if (counter_ != 0) {
                    cb.setX(-ib.getCenterX() + riy);
                    cb.setY(-ib.getMinY() + slx);
                }
            } else {
                // For the other side the child is centered horizontally and its top meets the
                // root's top.
                cb.setX(-ib.getCenterX() + riy);
                cb.setY(-ib.getMinY() + slx);
            }

            //attach the box to the root.
            rootBox.add(cb);

        }

        boolean complete = true;
        for (int i = start; i < right.size(); i++) {
            n = (Node3) right.get(i);
            cb = boxOf(n);
            ib = createBox(n);
            if (counter_ != 0) {
                complete = false;
                break;
            }
            if (side == SIDE_LEFT) {
                // Right-side children are placed against the root's right edge, mirroring the left
                // half.
                cb.setX(-ib.getMaxX() + sry);
                cb.setY(-ib.getCenterY() + rix);

                if (counter_ != 0) {
                    cb.setX(-ib.getCenterX() + riy);
                    cb.setY(-ib.getMaxY() + srx);
                }
            } else {
                cb.setX(-ib.getCenterX() + riy);
                cb.setY(-ib.getMaxY() + srx);
            }
            //attach the box to the root.
            rootBox.add(cb);
        }

        if (complete) {
            // Normalizing is skipped when the loop stopped early.
            rootBox.normalize();
        }

        return rootBox.toElementBox();

    }

    /**
     * Collects the targets of the last half of the outgoing edges of the parent.
     *
     * @param parent
     * @return
     */
    protected ElementList collectRightHalf(Node3 parent) {
        int counter_ = counter;
        ElementList list = new ElementList();
        //if list is odd, then right size will have more element then left, not viceversa.
        int size = parent.outDegree() / 2;
        int last = parent.outDegree() - size;
        int index = 0;
        Node3 n = null;
        // Collected backwards from the last edge, so the list is in reverse edge order.
        Edge e = parent.lastOutEdge();
        while (e != null && index < last) {
            n = e.target();
            list.add(n);

            index++;
            e = e.prevOutEdge();
            if (counter_ != 0) {
                break;
            }
        }

        return list;
    }

    /**
     * Collects the targets of the first half of the outgoing edges of the parent.
     *
     * @param parent
     * @return
     */
    protected ElementList collectLeftHalf(Node3 parent) {
        int counter_ = counter;
        ElementList list = new ElementList();
        // Integer division: one child gives an empty left half.
        int size = parent.outDegree() / 2;
        int index = 0;
        Node3 n = null;

        Edge e = parent.firstOutEdge();
        while (e != null && index < size) {
            n = e.target();
            list.add(n);

            index++;
            e = e.nextOutEdge();
            if (counter_ != 0) {
                break;
            }
        }

        return list;
    }

    /**
     * Not relevant, it would be set by the step.
     *
     * @param root
     * @return
     */
    protected byte computeSide(Node3 root) {
        // BalancedLayoutStep decides the side, so this path is never meant to be reached.
        throw new IllegalArgumentException("Should not reach");

    }

    /**
     * Not relevant in the balanced layout.
     *
     * @param root
     * @param outside
     * @return
     */
    protected Box layoutSubtree(Node3 root, byte outside) {
        // The layout method above handles placement itself, so this is never meant to be called.
        throw new IllegalArgumentException("Should not reach");
    }

    /**
     * Determines the side to which nodes will be assigned.
     * @param side The side to set; either 0 or 1.
     * @see #getSide()
     */
    public void setSide(byte side) {
        this.side = side;
    }

    /**
     * Returns the side to which nodes will be assigned.
     * @return The (last) side that was set.
     * @see #setSide(byte)
     */
    public byte getSide() {
        return this.side;
    }

    /**
     * Returns the strategy used to lay out the children on the right side of
     * the parent.
     * @return The right side strategy.
     */
    public Strategy getRightStrategy() {
        return rightStrategy;
    }

    /**
     * Returns the strategy used to lay out the children on the left side of
     * the parent.
     * @return The left side strategy.
     */
    public Strategy getLeftStrategy() {
        return leftStrategy;
    }

    /**
     * Returns the strategy used to lay out the children on the left side of
     * the parent.
     */
    static Strategy leftStrategyOf(BalancedTreeLayout o) {
        return o.leftStrategy;
    }

    /**
     * Returns the strategy used to lay out the children on the right side of
     * the parent.
     */
    static Strategy rightStrategyOf(BalancedTreeLayout o) {
        return o.rightStrategy;
    }
}
