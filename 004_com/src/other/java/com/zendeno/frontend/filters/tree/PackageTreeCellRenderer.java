/*
 * Renders package tree nodes by letting the superclass set up the label and then replacing the
 * icon according to the node's profile state.
 */
package com.zendeno.frontend.filters.tree;

import com.welneria.framework.gui.tree.ActionMenuItem;
import com.zendeno.backend.filters.PackageKind;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.settings.IconCache;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;

public class PackageTreeCellRenderer extends ActionMenuItem {
    // ---------------------------------------------------------------------------
    // Static fields
    // ---------------------------------------------------------------------------

    private static final Icon packageIcon = FrontendUi.loadImage("package_normal_16.png");

    // ---------------------------------------------------------------------------
    // TreeCellRenderer
    // ---------------------------------------------------------------------------

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The superclass prepares text and colors first; only the icon is replaced afterwards, and
        // values that are not PackageTreeNode keep whatever the superclass set.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        if (value instanceof PackageTreeNode) {
            PackageKind profileState = ((PackageTreeNode)value).getProfileState();
            Icon icon;
            // A node with a state takes its icon from IconCache for that PackageKind. Nodes with a
            // null state, which are the intermediate path segments, get the plain package icon.
            if (profileState != null)
                icon = IconCache.getAltIcon(profileState);
            else
                icon = packageIcon;
            setIcon(icon);
        }
        return this;
    }
}
