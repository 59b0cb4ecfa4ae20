/*
 * Tree cell renderer that keeps the highlight rendering of its base class and swaps the icon for
 * filter nodes.
 */
package com.zendeno.frontend.sessions.filters.tree;

import com.zendeno.frontend.FrontendUtil;
import com.app.ui.cells.HighlightTreeCellRenderer;
import com.zendeno.frontend.filters.ui.FilterType;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;

public class FilterTreeCellRenderer extends HighlightTreeCellRenderer {
    private static final Icon PACKAGE_ICON = FrontendUtil.loadImage("package_normal_16.png");

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

        // Other node types keep the icon set by super.
        if(value instanceof FilterTreeNode) {
            FilterTreeNode node = (FilterTreeNode)value;
            FilterType type = node.getFilterType();
            Icon icon;
            // Nodes with a type are filter endpoints and show the included or excluded icon; nodes
            // without one are intermediate package levels and show the plain package icon.
            if(type != null) {
                icon = type.getFilterIcon();
                if(node.isLeaf()) {
                }
            } else {
                icon = PACKAGE_ICON;
            }

            setIcon(icon);
        }
        return this;
    }
}
