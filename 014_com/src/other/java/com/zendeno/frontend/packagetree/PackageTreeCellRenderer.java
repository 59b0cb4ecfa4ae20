/*
 * Tree renderer that keeps the inherited label and replaces the icon of each PackageTreeNode
 * according to its filter type.
 */
package com.zendeno.frontend.packagetree;

import com.welneria.framework.gui.quicksearch.ExtendedTreeCellRenderer;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.session.IconCache;
import com.zendeno.filter.FilterType;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;

public class PackageTreeCellRenderer extends ExtendedTreeCellRenderer {
    private static final Icon packageIcon = IconLoader.loadImage("package_normal_16.png");

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
        // The superclass call sets the label and the default icon first, so the icon chosen below
        // overrides it.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        // Other node types, such as the plain hidden root, keep the icon the superclass chose.
        if (value instanceof PackageTreeNode) {
            FilterType profileType = ((PackageTreeNode)value).getProfileType();
            Icon icon;
            // A null type marks an intermediate package segment without its own filter; it gets
            // the shared package icon, which is loaded once for the class.
            if (profileType != null) {
                icon = IconCache.getLargeIcon(profileType);
            } else {
                icon = packageIcon;
            }
            setIcon(icon);
        }
        return this;
    }
}
