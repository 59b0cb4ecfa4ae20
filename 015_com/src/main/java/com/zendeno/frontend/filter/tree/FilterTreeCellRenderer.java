/*
 * Picks the icon for each filter tree row from the row node's filter type. The base renderer first
 * fills in the label and default icon. Then, for a FilterTreeNode, a non-null filter type shows
 * that type's secondary icon from IconCache, and a null type shows the package icon.
 */
package com.zendeno.frontend.filter.tree;

import com.welneria.framework.gui.tree.BaseTreeCellRenderer;
import com.zendeno.config.filter.FilterType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.dialogs.IconCache;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;

public class FilterTreeCellRenderer extends BaseTreeCellRenderer {
    
    private static final Icon packageIcon = DialogUtil.loadIcon("package_normal_16.png");

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        // Other node types, such as the hidden root, keep whatever icon the base renderer set.
        if (value instanceof FilterTreeNode) {
            FilterTreeNode node = (FilterTreeNode) value;
            FilterType type = node.getProfilingState();
            Icon icon;
            if (type != null) {
                icon = IconCache.getSecondaryIcon(type);
            }
            else {
                // A null state is how FilterTreePanel marks an intermediate package segment, for
                // example "com" in "com.foo.".
                icon = packageIcon;
            }
            setIcon(icon);
        }
        return this;
    }
}
