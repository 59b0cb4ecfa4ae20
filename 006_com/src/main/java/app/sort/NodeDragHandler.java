/*
 * Drives drag-and-drop of new rows onto a node in the canvas. dragEnter puts a preview rectangle
 * of the default width and size at the cursor. dragOver hit-tests the cursor, resolves the node,
 * calls computeDropPosition to pick a target item and index, and moves the preview to that slot.
 * drop repeats the hit test, refreshes the node inside a graph change, and inserts the row through
 * the placer, remapping the target when the refresh replaced the node. targetNode, targetItem and
 * targetIndex are shared by these calls, and clearFeedback resets them after a drop or exit.
 */
package app.sort;

import app.geom.Bounds;
import app.layout3.Boundable;
import app.layout3.Canvas;
import app.layout3.DiagramNode;
import app.layout3.Graph;
import app.layout3.Hit;
import app.linked.ElementList;
import app.linked.Node3;

import java.awt.Point;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

public class NodeDragHandler implements DropTargetListener {

    /**
     * Used for screen-to-world conversion, hit tests and registering the preview drawable.
     */
    private Canvas view;
    /**
     * Added to the view in dragEnter and removed in clearFeedback; a non-null shape marks an
     * active drag, which dragOver and drop check first.
     */
    private PreviewHolder feedback;

    // default values
    private double size;
    /**
     * Lower bound for size; setSize clamps to it, and setMinSize raises size when needed.
     */
    private double minSize;
    /**
     * Preview width used until the cursor is over a row slot.
     */
    private double width;
    /**
     * Given to the preview, and used to build new row insets when autoResize is off.
     */
    private Bounds insets;
    /**
     * Deepest row nesting a drop may target; computeDropPosition climbs to this level when the hit
     * row is deeper.
     */
    private int maxDepth;

    private NodePlacer placer;
    /**
     * When true, the preview takes the node's default row height and insets and insertDroppedItem
     * leaves sizing to the placer; when false, it applies minSize, insets and size itself.
     */
    private boolean autoResize;

    private NodeItem targetNode;
    // item the dropped row is inserted into
    private LayoutNode targetItem;
    // insertion index within targetItem
    private int targetIndex;

    /**
     * Reused by createFeedback so a drag allocates only one preview rectangle.
     */
    private PreviewRectangle feedbackShape;

    public NodeDragHandler(Canvas view) {
        this.view = view;

        minSize = 10d;
        size = minSize;
        width = 100d;
        this.insets = new Bounds(0d, 10d, 0d, 0d);
        this.maxDepth = Integer.MAX_VALUE;

        this.placer = new NodePlacer();
        feedback = new PreviewHolder();
    }

    public NodePlacer getPlacer() {
        return placer;
    }

    public void setPlacer(NodePlacer newPlacer) {
        placer = newPlacer;
    }

    /**
     * Resizes the shared preview to rect, with width and height rounded up by setBounds, and sets
     * its insets; subclasses can return another shape.
     */
    protected Boundable createFeedback(Rectangle2D rect, Bounds bounds) {
        if (feedbackShape == null) {
            feedbackShape = new PreviewRectangle();
        }
        feedbackShape.setBounds(
            rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
        feedbackShape.setInsets(bounds);
        return feedbackShape;
    }

    public void dragEnter(DropTargetDragEvent evt) {
        Point loc = evt.getLocation();
        double x = view.toWorldX(loc.x);
        double y = view.toWorldY(loc.y);

        // The preview starts at the cursor, with the default width and size.
        feedback.setShape(
            createFeedback(
                new Rectangle2D.Double(x, y, width, size), insets));
        view.addDrawable(feedback);
        view.updateView();
    }

    public void dragOver(DropTargetDragEvent evt) {
        // Does nothing unless dragEnter set a preview that clearFeedback has not yet removed.
        if (feedback.getShape() != null) {
            Point loc = evt.getLocation();
            double x = view.toWorldX(loc.x);
            double y = view.toWorldY(loc.y);

            Hit hit = new Hit(view, x, y, true);
            // Starts from the cursor rectangle; these values stay as they are when nothing or a
            // non-NodeItem is hit, so the preview follows the mouse.
            double colX = x;
            double colY = y;
            double colW = width;
            double colH = size;
            Bounds colInsets = insets;
            Node3 n = findHitTarget(hit);
            if (n != null) {
                Graph g = view.getGraph();
                DiagramNode n1 = findGraphNode(g, n);
                if (n1 instanceof NodeItem) {
                    targetNode = (NodeItem)n1;
                    // Sets targetItem and targetIndex for this point.
                    computeDropPosition(targetNode, x, y);

                    if (autoResize) {
                        colH = targetNode.getDefaultRowHeight();
                        colInsets = targetNode.getDefaultRowInsets();
                    }
                    if (targetItem instanceof GroupItem) {
                        // place the feedback at the row with the target index
                        GroupItem item = (GroupItem)targetItem;

                        List l = item.getChildren();
                        RowItem refRow;
                        double dif = 0d;
                        // If the index is inside the list, the preview sits on top of the row at
                        // that index, where the new row will go. Past the end, it goes below the
                        // last row: last row y=40, height 20, index 3 of 3 gives preview y=60.
                        if (l.size() > targetIndex) {
                            refRow = (RowItem)l.get(targetIndex);
                        } else {
                            // append at end
                            refRow = ((RowItem)l.get(targetIndex - 1));
                            dif = refRow.getBounds().getHeight();
                        }
                        Rectangle2D refRect = refRow.getBounds();
                        colX = refRect.getX();
                        colY = refRect.getY() + dif;
                        colW = refRect.getWidth();
                    } else {
                        RowItem item = (RowItem)targetItem;
                        List l = item.getChildren();
                        RowItem refRow;
                        // In an empty row, the preview fills the row's inner area and is at least
                        // colH tall; row y=0, height 50, insets top 10 and bottom 5 give y=10 and
                        // height max(35, colH).
                        if (l.isEmpty()) {
                            Rectangle2D rr = item.getBounds();
                            Bounds insets = item.getInsets();
                            if (insets != null) {
                                double h = rr.getHeight() - insets.top - insets.bottom;
                                colX = rr.getX() + insets.left;
                                colY = rr.getY() + insets.top;
                                colW = rr.getWidth() - insets.left - insets.right;
                                if (h > colH) {
                                    colH = h;
                                }
                            } else {
                                colX = rr.getX();
                                colY = rr.getY();
                                colW = rr.getWidth();
                                if (rr.getHeight() > colH) {
                                    colH = rr.getHeight();
                                }
                            }
                        } else {
                            // existing items
                            double dif = 0d;
                            // Same slot rule as for the group's rows above.
                            if (l.size() > targetIndex) {
                                refRow = (RowItem)l.get(targetIndex);
                            } else {
                                // append at end
                                refRow = (RowItem)l.get(targetIndex - 1);
                                dif = refRow.getBounds().getHeight();
                            }
                            Rectangle2D refRect = refRow.getBounds();
                            colX = refRect.getX();
                            colY = refRect.getY() + dif;
                            colW = refRect.getWidth();
                        }
                    }
                } else {
                    // Not a row-layout node, so there is no target node and the preview stays at
                    // the cursor.
                    targetNode = null;
                }
            }

            // Runs on every active dragOver, so the preview is moved even when nothing is hit.
            feedback.setShape(
                createFeedback(new Rectangle2D.Double(colX, colY, colW, colH),
                    colInsets));
            view.updateView();
        }
    }


    /**
     * A hit node wins over a hit label, and a label resolves to its owning node; empty space gives
     * null.
     */
    private Node3 findHitTarget(Hit hit) {
        if (hit.hitsNode()) {
            return hit.getHitNode();
        } else if (hit.hitsLabel()) {
            return hit.getHitLabel().getNode();
        }
        return null;
    }

    public void dropActionChanged(DropTargetDragEvent evt) {
    }

    public void dragExit(DropTargetEvent evt) {
        // Leaving the canvas discards the preview and the target state.
        clearFeedback();
    }

    public void drop(DropTargetDropEvent evt) {
        if (feedback.getShape() != null) {
            Point loc = evt.getLocation();
            double x = view.toWorldX(loc.x);
            double y = view.toWorldY(loc.y);

            Hit hit = new Hit(view, x, y, true);
            Node3 n = findHitTarget(hit);
            if (n != null) {
                Graph g = view.getGraph();
                DiagramNode n1 = findGraphNode(g, n);
                if (n1 instanceof NodeItem) {
                    targetNode = (NodeItem)n1;
                    // The target is recomputed from the drop point instead of reusing dragOver's
                    // result.
                    computeDropPosition(targetNode, x, y);
                    if (targetItem != null) {
                        // beginChange and endChange bracket the refresh and insertion; endChange
                        // sits in finally so the bracket stays balanced if insertion throws.
                        g.beginChange();
                        try {
                            g.refresh(new ElementList(n).cursor());

                            // look up the node again after the refresh
                            n1 = findGraphNode(g, n);
                            // Same realizer: insert directly. A different NodeItem means the
                            // refresh replaced the node, so targetItem, which belongs to the old
                            // object, is mapped onto the new one first. Anything else: nothing is
                            // inserted.
                            if (n1 == targetNode) {
                                insertDroppedItem(targetItem);
                            } else if (n1 instanceof NodeItem) {
                                // the node changed, map the target item onto the new one
                                LayoutNode li = NodePlacer.mapToNode(targetItem, (NodeItem)n1);
                                insertDroppedItem(li);
                            }
                        } finally {
                            g.endChange();
                        }
                    }
                }
            }
        }

        // Runs on every path, including drops that inserted nothing.
        clearFeedback();
    }

    private void insertDroppedItem(LayoutNode item) {
        // Height of the target row before insertion, or -1 when the target is not a row.
        double oldWidth = -1d;
        if (item instanceof RowItem) {
            oldWidth = ((RowItem)item).getHeight();
        }

        RowItem nc = placer.insertRow(item, targetIndex);
        if (!autoResize) {
            nc.setMinHeight(getMinSize());
            Bounds b = getInsets();
            if (b != null) {
                // Builds a new Bounds from the handler's insets so the row does not hold the
                // handler's object.
                nc.setInsets(new Bounds(b.top, b.left, b.bottom, b.right));
            }
            // A single child means the target was empty before this insert. Then the new row fills
            // the parent's inner height when that exceeds size: parent height 50, insets 10+5,
            // size 10 gives 25<50, so height 35.
            if (item.childCount() == 1) {
                Bounds insets = ((RowItem)item).getInsets();
                double oldW = (insets != null ?
                    insets.top + insets.bottom : 0d);
                double fw = size + oldW >= oldWidth ?
                    size : oldWidth - oldW;
                placer.resize(nc, fw, false);
            } else {
                placer.resize(nc, size, false);
            }
        }
    }

    /**
     * Removes the preview only if present, then resets the target to none at index 0, so calling
     * it twice is harmless.
     */
    private void clearFeedback() {
        if (feedback.getShape() != null) {
            feedback.setShape((Boundable) null);
            view.removeDrawable(feedback);
            view.updateView();
        }
        targetNode = null;
        targetItem = null;
        targetIndex = 0;
    }

    /**
     * Maps a world point to targetItem and targetIndex, either beside a hit row, inside it, or
     * among the group's top-level rows.
     */
    private void computeDropPosition(NodeItem item, double x, double y) {
        RowItem row = item.getGroup().rowAt(x, y);
        if (row != null) {
            LayoutNode parent = row.getParent();

            // level is the hit row's depth: 1 directly under the group, plus one per enclosing
            // row.
            int level = 1;
            while (parent instanceof RowItem) {
                level++;
                parent = ((RowItem)parent).getParent();
            }
            // Too deep: climbs level-maxDepth parents; with maxDepth 2 and level 4, it climbs
            // twice.
            if (level > maxDepth) {
                for (int i = level - maxDepth; i > 0; i--) {
                    row = (RowItem)row.getParent();
                }
                level = maxDepth;
            }
            Rectangle2D rr = row.getBounds();
            Bounds b = row.getInsets();
            // At maxDepth, or left of the row's left inset, the new row becomes a sibling: placed
            // before the hit row in its upper half, after it otherwise.
            if (level == maxDepth
                || b != null && x < rr.getX() + b.left) {
                // insert next to the row, inside its parent
                targetItem = row.getParent();
                if (y < rr.getY() + rr.getHeight() / 2d) {
                    targetIndex = row.getIndex();
                } else {
                    targetIndex = row.getIndex() + 1;
                }
            } else {
                // insert into the row itself
                targetItem = row;
                // Inside the row, a point above its top inset puts the new row first; anywhere
                // else appends it as the last child.
                if (b != null && y < rr.getY() + b.top) {
                    targetIndex = 0;
                } else {
                    targetIndex = row.childCount();
                }
            }
        } else {
            // no row hit: insert into the top-level group
            GroupItem group = item.getGroup();
            targetItem = group;
            targetIndex = 0;
            // Starts at the node's top plus top inset and counts rows whose midpoint lies above y.
            // With top 0, inset 10, 20-high rows and y=35, it passes midpoint 20 (index 1) and
            // stops before 40.
            double dif = item.getY() + item.getTopInset();
            Iterator iter = group.getChildren().iterator();
            while (iter.hasNext()) {
                RowItem row2 = (RowItem)iter.next();
                if (y < dif + row2.getHeight() / 2d) {
                    break;
                } else {
                    targetIndex++;
                    dif += row2.getHeight();
                }
            }
        }
    }

    // Property size

    public double getSize() {
        return size;
    }

    public void setSize(double newSize) {
        // Never below minSize: with minSize 10, setSize(4) stores 10.
        size = Math.max(newSize, getMinSize());
    }

    // Property minSize

    public double getMinSize() {
        return minSize;
    }

    public void setMinSize(double minSize) {
        this.minSize = minSize;
        // Keeps size at least minSize; lowering minSize leaves size unchanged.
        if (minSize > getSize()) {
            setSize(minSize);
        }
    }

    // Property insets

    public Bounds getInsets() {
        return insets;
    }

    public void setInsets(Bounds insets) {
        this.insets = insets;
    }

    // Property maxDepth

    public int getMaxDepth() {
        return maxDepth;
    }

    public void setMaxDepth(int newMaxDepth) {
        // Zero and negative values are ignored, so maxDepth stays at least 1.
        if (newMaxDepth > 0) {
            maxDepth = newMaxDepth;
        }
    }

    public boolean isAutoResize() {
        return autoResize;
    }

    public void setAutoResize(boolean autoResize) {
        this.autoResize = autoResize;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    private static DiagramNode findGraphNode(Graph g, Node3 n) {
        // Gets the node's current realizer, both during the drag and again after the refresh in
        // drop.
        return NodePlacer.findRealizer(g, n);
    }
}
