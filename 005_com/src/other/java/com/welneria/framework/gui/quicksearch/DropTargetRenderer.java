package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.SwingUtils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;

/**
 * Can be used to support the drop target effect for a {@link JTree}.
 * @see JTree#setDropMode(javax.swing.DropMode) JTree.setDropMode(DropMode)
 *
 */
public class DropTargetRenderer extends SearchTreeCellRenderer {

    /**
     * Flag which is true if the rendered node is a drop target.
     */
    private boolean dropTarget;

    /**
     * Renders the drop target node as selected, using the drop cell colors.
     */
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // This renderer is reused for every row, so the flag is reset for each call.
        this.dropTarget = false;
        JTree.DropLocation dropLoc = tree.getDropLocation();
        // A child index of -1 means the drop lands on the node itself, not between its children.
        if (dropLoc != null
                && dropLoc.getChildIndex() == -1
                && tree.getRowForPath(dropLoc.getPath()) == row) {

            dropTarget = true;
        }

        //Paint the drop target as selected
        super.getTreeCellRendererComponent(tree, value, (selected || dropTarget),
                expanded, leaf, row, hasFocus);

        if (dropTarget) {
            setForeground(SwingUtils.getUiColor("Tree.dropCellForeground"));
        }
        return this;
    }

    /**
     * Uses the drop cell background for the drop target.
     */
    @Override
    public Color getBackgroundNonSelectionColor() {
        // Applies only while the current row is the drop target; all other rows keep the default
        // colour.
        if (dropTarget) {
            return SwingUtils.getUiColor("Tree.dropCellBackground");
        }
        else {
            return super.getBackgroundNonSelectionColor();
        }
    }

}
