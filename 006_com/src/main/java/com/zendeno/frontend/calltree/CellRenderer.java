/*
 * Renders comparison-tree rows with the annotated base renderer, then gives diff nodes the view's
 * bar icon.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.frontend.tree.AnnotationTreeCellRenderer;

import java.awt.Component;

import javax.swing.JTree;

public class CellRenderer extends AnnotationTreeCellRenderer {
    private BarIcon icon;

    public CellRenderer(ComparisonTreeView view) {
        icon = new BarIcon(view);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The base renderer sets the text and colours first, and the icon is replaced afterwards.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        if (value instanceof DiffCallTreeNode) {
            DiffCallTreeNode node = (DiffCallTreeNode) value;
            // One icon instance serves every row, so it is pointed at the current node just before
            // it is painted.
            icon.setNodeIcon(node);
            setIcon(icon);
        }
        return this;
    }
}
