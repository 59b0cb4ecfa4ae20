/*
 * Renders package tree nodes with an icon picked from each node's filter type. A node that has a
 * type gets that type's primary icon from the icon cache, and an intermediate package node with a
 * null type gets the package icon.
 */
package com.zendeno.frontend.filtertree;

import com.welneria.framework.gui.quicksearch.HighlightTreeCellRenderer;
import com.zendeno.a.filter.FilterType;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.settings.IconCache;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;

/**
 * Cell renderer for a package tree.
 */
public class PackageTreeCellRenderer extends HighlightTreeCellRenderer {

    private static final Icon PACKAGE_ICON     = FrontendUtil.loadImage("package_normal_16.png");

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The superclass fills in text and state first. The icon is set afterwards so that it
        // replaces any icon chosen there.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        // Values that are not package tree nodes keep whatever the superclass rendering produced.
        if (!(value instanceof PackageTreeNode))
            return this;
        PackageTreeNode node = (PackageTreeNode)value;

        FilterType pkg = node.getPkg();
        Icon icon;
        if (pkg != null) {
            icon = IconCache.getPrimaryIcon(pkg);
            if (node.isLeaf()) {
            }
        }
        else {
            // intermediate package node without its own filter type
            icon = PACKAGE_ICON;
        }

        setIcon(icon);

        return this;
    }

}
