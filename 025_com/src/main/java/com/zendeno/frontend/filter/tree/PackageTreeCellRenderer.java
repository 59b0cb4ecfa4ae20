/*
 * A tree renderer that lets the base renderer style each cell, then replaces the icon for
 * PackageTreeNode values. A node with a filter type gets that type's secondary icon from
 * IconCache, and a node without one gets the package icon.
 */
package com.zendeno.frontend.filter.tree;

import com.welneria.framework.gui.tree.BaseTreeCellRenderer;
import com.zendeno.config.filter.FilterType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.dialogs.IconCache;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;

public class PackageTreeCellRenderer extends BaseTreeCellRenderer {
    private static final Icon packageIcon;

    static {
        // Loaded once and shared by all renderer instances.
        packageIcon = DialogUtil.loadIcon("package_normal_16.png");
    }

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		if (value instanceof PackageTreeNode) {
			FilterType classScope = ((PackageTreeNode)value).getEntry();
			Icon icon;
			if (classScope != null) {
				icon = IconCache.getSecondaryIcon(classScope);
			} else {
				icon = packageIcon;
			}
			setIcon(icon);
		}
		// Values that are not PackageTreeNode keep the icon set by the base renderer.
		return this;
	}
	
}
