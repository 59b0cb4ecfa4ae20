/*
 * Lays out a node's subtree by placing the first child's box on its own and then the remaining
 * children two at a time, each fitted below and beside the ranges of boxes already placed, with
 * half the spacing as clearance. layoutSubtree keeps two running ranges, previous and
 * previousInterval, into which every placed box is merged, and tracks the smallest and largest
 * child anchor to build the range of the resulting box. After the children are placed, the
 * configured RootPlacer positions the box, the children's boxes are gathered under the first
 * child's box, and alignToParent sets alignment flags and an attachment side from the parent
 * direction and the node's data type. Several branches depend on the shared TreeLayoutBase.counter
 * value read on entry.
 */
package app.layout2;

import app.geom.Range;
import app.linked.Edge;
import app.linked.Node3;
import app.layout.BooleanData;

/**
 * Arranges the children of a node in pairs, fitting each subtree box against
 * the contour of the boxes placed before it, and aligns the result with the
 * parent of the node.
 */
public class ContourLayout extends TreeLayoutBase {
    
    /**
     * Positions the node's box once all of its children are placed, and is given half the spacing
     * and the shared contours.
     */
    private RootPlacer placer = RootPlacer.DEFAULT;

    /**
     * Creates a contour layout with the default orientation.
     */
    public ContourLayout() {
        this(Orientation.DEFAULT);
    }

    /**
     * Creates a contour layout with the given orientation.
     *
     * @param orientation The orientation to use.
     */
    public ContourLayout(Orientation orientation) {
        super(orientation);
    }

    /**
     * All children are assigned to the same side (0).
     */
    protected byte computeSide(Node3 t) {
        return 0;
    }

    /**
     * A leaf only gets aligned; otherwise the children are fitted in out-edge order, and the box
     * gets a range built from the smallest and largest child anchor and rightBottom before it is
     * aligned and returned.
     */
    protected Box layoutSubtree(Node3 t, byte d) {
        int counter_ = counter;
        Box box = createBox(t);

        //without children only the position relative to the parent is set.
        if (t.outDegree() == 0) {
            alignToParent(t, d, box);
            return box;
        }

        // Both ranges start at zero; each placed child is merged into previous and
        // previousInterval, so later children are fitted against everything placed so far.
        Range current = new Range(0.0);
        Range previous = new Range(0.0);
        Range previousInterval = new Range(current.value());

        box.addBorder(current, spacing);
        box.normalize();

        // These start at opposite extremes so that the first Math.min and Math.max take the first
        // child's anchor.
        double topHeight = Double.MAX_VALUE;
        double bottomHeight = -Double.MAX_VALUE;

        //the first child is placed on its own.
        Edge firstEdge = t.firstOutEdge();
        Box tree = boxOf(firstEdge.target());
        tree.update();
        tree.fitBelow(current, spacing / 2.0);
        tree.fitBeside(previous, spacing / 2.0);

        EdgeBox cb = edgeBox(firstEdge, tree);
        cb.setDirection(0);
        cb.apply();
        topHeight = Math.min(topHeight, tree.getAnchor());
        bottomHeight = Math.max(bottomHeight, tree.getAnchor());
        // Only the first child's edge end y is kept; it becomes the third value of the range set
        // on the box.
        double rightBottom = cb.getEnd().getY();

        tree.update();
        tree.mergeBeside(previous);
        tree.mergeBelow(previousInterval);

        Box last = tree;
        Edge aux = t.firstOutEdge();
        // Each pass handles two children: with four children the first is placed before the loop,
        // the pass from edge 1 places children 2 and 3, the pass from edge 3 places child 4 alone,
        // and the next pass finds no edge and runs the placer.
        while (true) {
            if (aux != null) {
                Edge nextEdge = aux.nextOutEdge();
                // A nonzero counter leaves the loop before the placer runs, so topHeight and
                // bottomHeight hold only the child anchors.
                if (counter_ != 0) {
                    break;
                }
                if (nextEdge != null) {
                    //the following children are placed in pairs.
                    Edge nextNextEdge = nextEdge.nextOutEdge();
                    Box middle = boxOf(nextEdge.target());
                    Box next = null;
                    if (nextNextEdge != null) {
                        next = boxOf(nextNextEdge.target());
                    }
                    Range bound;
                    if (next != null) {
                        next.fitBelow(current, spacing / 2.0);
                        // bound is the larger max y of the previous pair's last box and the new
                        // next box, and middle is then fitted below it.
                        bound = new Range(Math.max(last.getMaxY(), next.getMaxY()));
                    } else {
                        bound = new Range(last.getMaxY());
                    }

                    middle.fitBelow(bound, spacing / 2.0);
                    // Moves middle by the smaller of its distances to previous, measured from its
                    // own border 3 and from the range it is about to add, less half the spacing.
                    middle.shift(Math.min(
                            previous.distanceTo(middle.getBorder(3)),
                            previous.distanceTo(new Range(current.value(), bound.value(), middle.getAnchor()))) - spacing / 2.0);
                    previous.add(current.value(), bound.value(), middle.getAnchor());

                    if (next != null) {
                        next.fitBeside(previous, spacing / 2.0);

                        cb = edgeBox(nextNextEdge, next);
                        cb.setDirection(0);
                        cb.apply();

                        topHeight = Math.min(topHeight, next.getAnchor());
                        bottomHeight = Math.max(bottomHeight, next.getAnchor());

                        next.update();
                        next.mergeBeside(previous);
                        next.mergeBelow(previousInterval);
                        tree.add(next);
                    }

                    cb = edgeBox(nextEdge, middle);
                    cb.setDirection(0);
                    cb.apply();
                    topHeight = Math.min(topHeight, middle.getAnchor());
                    bottomHeight = Math.max(bottomHeight, middle.getAnchor());

                    middle.update();
                    middle.mergeBelow(previousInterval);
                    middle.mergeBeside(previous);
                    tree.add(middle);

                    aux = nextNextEdge;
                    // last is null only when next is, and then aux is null too, so the following
                    // pass goes straight to the placer.
                    last = next;
                    continue;
                }
            }
            placer.place(box, contours, spacing / 2.0);
            // The placed box's x extent widens the anchor range.
            topHeight = Math.min(topHeight, box.getMinX());
            bottomHeight = Math.max(bottomHeight, box.getMaxX());
            break;
        }

        box.setRange(new Range(topHeight, bottomHeight, rightBottom));
        // The children's boxes hang under the first child's box, which is added to the node's box
        // here.
        box.add(tree);

        alignToParent(t, d, box);

        return box;
    }

    /**
     * Sets how box attaches to the node's parent and returns right after updating box for a node
     * without an in-edge or a direction outside 0 to 3. With a zero counter the direction picks
     * the attach side (0 left, 1 bottom, 2 right, 3 top) and the data type picks the flags; with a
     * nonzero counter the cases fall through, so the flags of all later cases add up.
     */
    private void alignToParent(Node3 node, byte dir, Box box) {
        int counter_ = counter;
        LayoutBox b = boxFor(node, box);

        box.update();

        //only a node with a parent is aligned.
        if (node.firstInEdge() == null) {
           return;
        }

        BooleanData data = dataOf(node);

        switch (dir) {
            default:
                box.update();
                return;
            case 0:
                // Types 4, 8 and 2 are matched here; any other type sets no flag before attaching
                // left.
                switch (data.getType()) {
                    default:
                        if (counter_ == 0) {
                            break;
                        }
                        // fall through
                    case 4:
                        b.setAlignLeft(0, true);
                        if (counter_ == 0) {
                            break;
                        }
                        // fall through
                    case 8:
                        b.setAlignRight(0, true);
                        if (counter_ == 0) {
                            break;
                        }
                        // fall through
                    case 2:
                        b.setAlignSpread(0, true);
                        b.setAlignLeft(0, true);
                }
                b.attachLeft(1);
                if (counter_ == 0) {
                    box.update();
                    return;
                }
                // fall through
            case 1:
                switch (data.getType()) {
                    default:
                        b.setAlignCenter(0, true);
                        if (counter_ == 0) {
                            break;
                        }
                        // fall through
                    case 2:
                        b.setAlignSpread(0, true);
                        b.setAlignLeft(0, true);
                        b.setAlignCenter(0, true);
                        if (counter_ == 0) {
                            break;
                        }
                        // fall through
                    case 4:
                        b.setAlignLeft(0, true);
                        b.setAlignCenter(0, true);
                        if (counter_ == 0) {
                            break;
                        }
                        // fall through
                    case 8:
                        b.setAlignRight(0, true);
                        b.setAlignCenter(0, true);
                }
                b.attachBottom(1);
                if (counter_ == 0) {
                    box.update();
                    return;
                }
                // fall through
            case 2:
                // For example, direction 2 with type 4 sets left and center on index 0 and left on
                // index 1, then attaches right.
                switch (data.getType()) {
                    default:
                        b.setAlignCenter(0, true);
                        b.setAlignRight(1, true);
                        if (counter_ == 0) {
                            break;
                        }
                        // fall through
                    case 4:
                        b.setAlignLeft(0, true);
                        b.setAlignCenter(0, true);
                        b.setAlignLeft(1, true);
                        if (counter_ == 0) {
                            break;
                        }
                        // fall through
                    case 2:
                        b.setAlignSpread(0, true);
                        b.setAlignLeft(0, true);
                        b.setAlignCenter(0, true);
                        b.setAlignLeft(1, true);
                        if (counter_ == 0) {
                            break;
                        }
                        // fall through
                    case 8:
                        b.setAlignRight(0, true);
                        b.setAlignCenter(0, true);
                        b.setAlignRight(1, true);
                }
                b.attachRight(1);
                if (counter_ == 0) {
                    box.update();
                    return;
                }
                // fall through
            case 3:
                // Unlike the other directions, type 1 has its own case here and the default comes
                // last, so any other type sets right and center.
                switch (data.getType()) {
                    case 1:
                        b.setAlignCenter(0, true);
                        if (counter_ == 0) {
                            b.attachTop(1);
                            box.update();
                            return;
                        }
                        // fall through
                    case 4:
                        b.setAlignLeft(0, true);
                        b.setAlignCenter(0, true);
                        if (counter_ == 0) {
                            b.attachTop(1);
                            box.update();
                            return;
                        }
                        // fall through
                    case 2:
                        b.setAlignSpread(0, true);
                        b.setAlignRight(0, true);
                        b.setAlignCenter(0, true);
                        if (counter_ == 0) {
                            b.attachTop(1);
                            box.update();
                            return;
                        }
                        // fall through
                    default:
                        b.setAlignRight(0, true);
                        b.setAlignCenter(0, true);
                }
                b.attachTop(1);
                box.update();
        }
    }

    public RootPlacer getRootPlacer() {
        return placer;
    }

    /**
     * The new placer is used by the next layoutSubtree call on a node with children.
     */
    public void setRootPlacer(RootPlacer placer) {
        this.placer = placer;
    }
}
