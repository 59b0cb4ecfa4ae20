/*
 * Renders call-tree rows with the base renderer's label and one shared BarIcon, which is pointed
 * at the row's node on each call. Values that are not a CallTreeNode keep whatever icon the base
 * renderer set.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.frontend.views.base.tree.BaseCellRenderer;

import java.awt.Component;

import javax.swing.JTree;

public class NodeCellRenderer extends BaseCellRenderer {
    private BarIcon icon;

    public NodeCellRenderer(CallTreePanel panel) {
        icon = new BarIcon(panel);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        if (value instanceof CallTreeNode) {
            CallTreeNode node = (CallTreeNode) value;
            icon.setNode(node);
            setIcon(icon);
        }
        return this;
    }
}
