/*
 * Extends the tree rollover popup for ItemTree rows so that it also covers the row's indent. The
 * row bounds are widened to start at x 0, and the popup width grows by the indent plus 10.
 * PrefixPopupFactory supplies PrefixRolloverPainter, which shifts painting right by the indent and
 * then draws the background, the prefix icon, the renderer and the row painter's decorations.
 * Hover mode 1 limits the popup to horizontal overflow.
 */
package com.welneria.framework.gui.rollover;

import com.welneria.framework.gui.tree.ItemTree;
import com.welneria.framework.gui.tree.ItemTreeNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class PrefixTreeRolloverController extends TreeRolloverController {
    public PrefixTreeRolloverController(ItemTree tree) {
        super(tree);
        setHoverDelay(1);
    }

    protected ItemTree getItemTree() {
        return (ItemTree) super.getTree();
    }

    /**
     * Always reports the path as unselected.
     *
     * @param path path to check for selection
     * @return always false
     */
    @Override
    protected boolean isPathSelected(TreePath path) {
        // Selection is drawn instead by the row painter in PrefixRolloverPainter when
        // isRolloverRowSelected holds, so the renderer does not draw it a second time.
        return false; // the renderer is always asked for the unselected state
    }

    @Override
    protected Dimension computePopupSize(Rectangle cellBounds, Component popupComponent) {
        Dimension popupSize = super.computePopupSize(cellBounds, popupComponent);
        // With a preferred width of 150 and an indent of 20, the popup becomes 180 wide, matching
        // row bounds that now start at 0.
        popupSize.width += 10 + getRowIndent();
        return popupSize;
    }

    private int getRowIndent() {
        // The base bounds' x is the row's indent, so it is read from super; calling the overridden
        // getRowBounds here would recurse endlessly.
        return super.getRowBounds().x;
    }

    @Override
    protected Rectangle getRowBounds() {
        Rectangle rowBounds;
        rowBounds = super.getRowBounds();
        // A row at x 20 with width 100 becomes x 0 with width 120, so the popup opens at the
        // tree's left edge and spans the indent.
        rowBounds.x = 0;
        rowBounds.width += getRowIndent();
        return rowBounds;
    }

    @Override
    protected WindowRegistry createPopup() {
        return new PrefixPopupFactory(new PopupHost());
    }

    @Override
    protected JTree getTree() {
        return getItemTree();
    }

    private class PrefixPopupFactory extends WindowRegistry {
        public PrefixPopupFactory(RolloverHost host) {
            super(host);
        }

        @Override
        protected RolloverPainter createPainter(boolean popupFocused) {
            return new PrefixRolloverPainter(host);
        }
    }

    public class PrefixRolloverPainter extends RolloverPainter {
        public PrefixRolloverPainter(RolloverHost host) {
            super(host);
        }

        @Override
        protected void paintComponent(Graphics g) {
            int pos = getRowIndent();
            Graphics2D g2d = (Graphics2D) g;
            // After this shift, renderer coordinates match the row and the area left of 0 holds
            // the prefix icon; the shift is undone at the end.
            g.translate(pos, 0);
            ItemTree tree = getItemTree();
            ItemTree.RowPainter row = tree.getRowPainter();
            Color color = g.getColor();
            g.setColor(tree.getBackground());
            int rr = getRolloverRow();
            Rectangle rect = row.getRowRectangle(this, rr);
            g2d.fill(rect);
            g.setColor(color);

            // leaf nodes below the second level get their prefix icon left of the row
            TreePath path = tree.getPathForRow(rr);
            if (path != null) {
                if (path.getPathCount() > 2) {
                    ItemTreeNode node = (ItemTreeNode) path.getLastPathComponent();
                    Icon i = node.getItem().getPrefixIcon();
                    if (i != null && node.isLeaf() && tree.getPathBounds(path) != null) {
                        // The icon is centred vertically in the row rectangle and its right edge
                        // lands at x 1: a 16 pixel icon in a 20 pixel row is drawn from x -15 at
                        // rect.y + 2.
                        int top = rect.y + (rect.height - i.getIconHeight()) / 2;
                        i.paintIcon(tree, g, 0 - i.getIconWidth() + 1, top);
                    }
                }
            }

            super.paintComponent(g);
            // The selected and rollover decorations come after the renderer so they are drawn over
            // it.
            if (isRolloverRowSelected())
                row.paintSelectedRow(g, this, rr);

            row.paintRolloverRow(g, this, rr);
            g.translate(-pos, 0);
        }
    }
}
