package com.welneria.framework.gui.quicksearch;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.UIManager;

/**
 * Tree cell renderer that highlights search matches. Also draws drop highlights.
 */
public class DropTargetTreeCellRenderer extends HighlightTreeCellRenderer {
    /**
     * Set per row while rendering and read by getBackgroundNonSelectionColor, so it must be reset
     * before every row.
     */
    private boolean dropActive;

    @Override
    public Component getTreeCellRendererComponent(JTree tree,
                                                  Object value,
                                                  boolean selected,
                                                  boolean expanded,
                                                  boolean leaf,
                                                  int row,
                                                  boolean hasFocus) {
        // reset the drop state for this row
        dropActive = false;
        Color fg = null;
        // A child index of -1 means the drop is on the node itself rather than between children;
        // only that case marks the row.
        JTree.DropLocation dropHint = tree.getDropLocation();
        if (dropHint != null
                && dropHint.getChildIndex() == -1
                && tree.getRowForPath(dropHint.getPath()) == row) {

            dropActive = true;

            // Tree.dropCellForeground and Tree.dropCellBackground are used when
            // drop is on cell. If these colors are not defined in the Theme, use
            // the selected foreground and background for drop.
            Color col = UIManager.getColor("Tree.dropCellForeground");
            fg = (col != null) ? col : getTextSelectionColor();
        }
        // The row is rendered as selected during a drop so the drop colors take the selection
        // path; the foreground is overridden afterwards because the superclass sets its own.
        super.getTreeCellRendererComponent(tree, value, selected || dropActive,
                expanded, leaf, row, hasFocus);
        if (dropActive) {
            setForeground(fg);
        }
        return this;
    }

    @Override
    public Color getBackgroundNonSelectionColor() {
        // Called during painting of the row last prepared, so it reflects that row's drop state.
        if (dropActive) {
            // Tree.dropCellForeground and Tree.dropCellBackground are used when
            // drop is on cell. If these colors are not defined in the Theme, use
            // the selected foreground and background for drop.
            Color col = UIManager.getColor("Tree.dropCellBackground");
            return (col != null) ? col : getBackgroundSelectionColor();
        } else {
            return super.getBackgroundNonSelectionColor();
        }
    }
}
