package app.layout2;

import app.geom.Point2;
import app.linked.Edge;
import app.linked.Node3;
import app.layout.BendList;
import app.layout.MutablePoint3;

import java.awt.geom.Rectangle2D;

/**
 * Arranges the children of a node by packing the bounds of their subtrees
 * with a box arrangement, and routes the edges to the children through the
 * resulting positions.
 */
public class TreeLayout extends AbstractLayout {

    //whether the subtree bounds keep their orientation; otherwise width and height are swapped.
    private boolean mirrored = false;
    //the extra width reserved for each subtree
    private double nodeWidth = 40.0;
    //the extra height reserved for each subtree
    private double nodeHeight = 40.0;
    /**
     * The ratio used when arranging the subtree boxes. Must be positive.
     */
    private double scale;

    /*
     * The alignment used when arranging the subtree boxes.
     */
    //the default constructor uses TOP.
    private byte alignment;

    //alignment values
    public static final byte TOP = 1;
    public static final byte BOTTOM = 2;
    public static final byte CENTER = 3;
    public static final byte JUSTIFY = 4;

    public TreeLayout() {
        this(false, 1.0, TreeLayout.TOP, 40, 40);
    }

    /**
     * Creates a tree layout.
     *
     * @param mirrorTree whether the subtree bounds keep their orientation
     * @param scale the ratio used when arranging the subtree boxes
     * @param alignment the alignment for this layout (default { @value
     * TreeLayout#TOP}).
     * @param nodeWidth the extra width reserved for each subtree
     * @param nodeHeight the extra height reserved for each subtree
     *
     * @throws IllegalArgumentException if the scale is zero or negative.
     */
    public TreeLayout(boolean mirrorTree, double scale, byte alignment,
            double nodeWidth, double nodeHeight) {
        this.mirrored = mirrorTree;
        this.nodeWidth = nodeWidth;
        this.nodeHeight = nodeHeight;

        this.setScale(scale);
        this.setAlignment(alignment);
    }

    /**
     * Returns 0 for a mirrored tree and 3 otherwise.
     */
    protected byte directionFor(Node3 n) {
        // The value chosen here is passed as dir to layoutTree, where 0 skips the parent alignment
        // and 3 takes the default branch.
        return mirrored ? (byte) 0 : (byte) 3;
    }

    /**
     * Arranges the subtrees of the children of the given node and aligns the
     * resulting box with the parent of the node.
     */
    protected ElementBox layoutTree(Node3 x, byte dir) {
        // The shared counter is read once; any nonzero value cuts the loops below short.
        int counter_ = TreeLayoutBase.counter;
        final double halfWidth = nodeWidth * 0.5;
        final double halfHeight = nodeHeight * 0.5;
        layoutGraph.boundsOf(x);
        ElementBox b = null;
        int parents;
        placement:
        {
            // A leaf gets an empty box; when the counter is zero the children block below is
            // skipped for it.
            boolean leaf = x.outDegree() == 0;
            if (leaf) {
                b = createBox(x);
            }
            if (!leaf || counter_ != 0) {
                b = createBox(x);

                b.getBounds();

                //compute the bounds of the box array. After that the bounds will be computed 
                //for the node positions INSIDE THE ENCLOSING BOUNDS.
                Rectangle2D.Double[] boxes = new Rectangle2D.Double[x.outDegree()];
                //the bounds required by the children of this element.
                Rectangle2D bounds = new Rectangle2D.Double();

                int index = 0;
                Edge e = x.firstOutEdge();
                while (e != null) {
                    Node3 n = e.target();
                    ElementBox cb = boxOf(n);

                    BendList l = layoutGraph.bendsOf(e);
                    l.clear();

                    //compute the space required by the subtree.
                    Rectangle2D bbounds = cb.getBounds();
                    // With a nonzero counter the loop stops before filling the array, so boxes may
                    // hold null entries.
                    if (counter_ != 0) {
                        break;
                    }

                    if (mirrored) {
                        boxes[index++] = new Rectangle2D.Double(0.0, 0.0,
                                bbounds.getWidth() + nodeWidth,
                                bbounds.getHeight() + nodeHeight);
                    } else {
                        // Width and height are swapped in the non-mirrored case, so the arranged x
                        // becomes the layout y and back.
                        boxes[index++] = new Rectangle2D.Double(0.0, 0.0,
                                bbounds.getHeight() + nodeHeight,
                                bbounds.getWidth() + nodeWidth
                                );
                    }

                    e = e.nextOutEdge();
                }

                //arrange the subtree boxes inside the bounds.
                if (mirrored) {
                    MutablePoint3.arrange(boxes, bounds, scale, alignment);
                    if (counter_ != 0) {
                        MutablePoint3.arrange(boxes, bounds, 1.0 / scale, alignment);
                    }
                } else {
                    // The non-mirrored case arranges with the inverse ratio, matching the swapped
                    // axes of the boxes.
                    MutablePoint3.arrange(boxes, bounds, 1.0 / scale, alignment);
                }


                double dx, dy;
                if (mirrored) {
                    dx = -b.getNodeMinX() + bounds.getX() - halfWidth;
                    dy = -b.getNodeMinY() + bounds.getY() - halfHeight;
                    b.translate(dx, dy);
                    if (counter_ != 0) {
                        //swap X and Y coords
                        dx = -b.getNodeMinX() + bounds.getY() - halfWidth;
                        dy = -b.getNodeMinY() + bounds.getX() - halfHeight;
                        b.translate(dx, dy);
                    }
                } else {
                    // bounds' y and x are read crosswise to undo the swap made when the boxes were
                    // built.
                    dx = -b.getNodeMinX() + bounds.getY() - halfWidth;
                    dy = -b.getNodeMinY() + bounds.getX() - halfHeight;
                    b.translate(dx, dy);
                }


                //put it in place.
                ElementBox cb;
                Rectangle2D.Double imin;
                int counter = 0;
                e = x.firstOutEdge();
                while (e != null) {
                    Node3 n2 = e.target();
                    cb = boxOf(n2);
                    // The children are read in the same edge order as when the array was filled,
                    // so index and edge match.
                    imin = boxes[counter++];
                    if (counter_ != 0) {
                        parents = mirrored ? 1 : 0;
                        // Leaving the block here skips setting parents from the in-degree below.
                        break placement;
                    }

                    if (mirrored) {
                        dx = -cb.getMinX() + imin.x + halfWidth;
                        dy = -cb.getMinY() + imin.y + halfHeight;
                        cb.translate(dx, dy);
                        if (counter_ != 0) {
                            dx = -cb.getMinX() + imin.y + halfWidth;
                            dy = -cb.getMinY() + imin.x + halfHeight;
                            cb.translate(dx, dy);
                        }
                    } else {
                        // Each child box is moved to its arranged slot plus half the reserved
                        // margin, with axes swapped.
                        dx = -cb.getMinX() + imin.y + halfWidth;
                        dy = -cb.getMinY() + imin.x + halfHeight;
                        cb.translate(dx, dy);
                    }
                    //route the edge through the arranged position.
                    BendList l = layoutGraph.bendsOf(e);
                    // The bends are cleared again because other steps may have added points after
                    // the first loop.
                    l.clear();
                    if (mirrored) {
                        l.addPoint(layoutGraph.edgePoint(e).x, imin.y);
                        l.addPoint(cb.getX(), imin.y);
                        if (counter_ != 0) {
                            l.addPoint(imin.y, layoutGraph.edgePoint(e).y);
                            l.addPoint(imin.y, cb.getY());
                        }
                    } else {
                        l.addPoint(imin.y, layoutGraph.edgePoint(e).y);
                        l.addPoint(imin.y, cb.getY());
                    }

                    cb.setBends(l);
                    cb.setEdge(layoutGraph, e);
                    b.add(cb);

                    e = e.nextOutEdge();
                }
            }
            // A root tree has no in-edges, so no alignment with a parent follows.
            parents = x.inDegree();
        }

        //if the tree is not a root tree we need to align the tree with its parent
        if (parents > 0) {
            Point2 p = layoutGraph.targetPoint(x.firstInEdge());
            switch (dir) {
                // For direction 1 a connection point is added above the box at the parent's x.
                case 1:
                    b.addPoint(p.x, b.getMinY() - halfHeight);
                    b.commit();
                    if (counter_ == 0) {
                        return b;
                    }
                    break;
                case 2:
                    break;
                // Any direction other than 1 or 2 returns with no connection point.
                default:
                    return b;
            }
            //horizontal
            b.addPoint(b.getMinX() - halfWidth, p.y);
            b.commit();
        }


        return b;
    }

    /**
     * Checks if the subtree bounds keep their orientation.
     *
     * @return true if the tree is mirrored, false if the normal case is
     * used.
     */
    public boolean isMirrored() {
        return mirrored;
    }

    public void setMirrored(boolean value) {
        mirrored = value;
    }

    public double getNodeHeight() {
        return nodeHeight;
    }

    public void setNodeHeight(double value) {
        nodeHeight = value;
    }

    public double getNodeWidth() {
        return nodeWidth;
    }

    public void setNodeWidth(double value) {
        nodeWidth = value;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        // Zero or negative values are rejected because the scale is inverted when arranging.
        if (scale <= 0.0) {
            throw new IllegalArgumentException();
        }

        this.scale = scale;
    }

    public byte getAlignment() {
        return this.alignment;
    }

    public void setAlignment(byte alignment) {
        this.alignment = alignment;
    }
}
