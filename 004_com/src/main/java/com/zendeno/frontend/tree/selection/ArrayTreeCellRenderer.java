/*
 * A tree cell renderer that keeps the base rendering and only replaces the icon according to the
 * node kind. The constructor flag decides what package nodes show: the array-container icon when
 * it is set, and the plain package icon otherwise.
 */
package com.zendeno.frontend.tree.selection;

import com.welneria.framework.gui.tree.BaseTreeCellRenderer;
import com.zendeno.core.config.classes.tree.ArrayNode;
import com.zendeno.core.config.classes.tree.ClassNode;
import com.zendeno.core.config.classes.tree.PackageNode;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.display.base.legend.TreeIcons;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;

public class ArrayTreeCellRenderer extends BaseTreeCellRenderer {
	private static final Icon ARRAY_ICON = FrontendUtil.loadImage("array_16.png");
	private static final Icon ARRAY_CONTAINER_ICON = FrontendUtil.loadImage("array_container_16.png");
	private boolean arrayContainer;

	public ArrayTreeCellRenderer(boolean arrayContainer) {
		this.arrayContainer = arrayContainer;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

		if (value instanceof PackageNode) {
			// ArrayNode is tested before ClassNode, so an array node gets the array icon even if
			// it is also a ClassNode. Any other node keeps the icon the base renderer set.
			if (arrayContainer)
				setIcon(ARRAY_CONTAINER_ICON);
			else
				setIcon(TreeIcons.PACKAGE_ICON);
		}
		else if (value instanceof ArrayNode)
			setIcon(ARRAY_ICON);
		else if (value instanceof ClassNode)
			setIcon(TreeIcons.CLASS_ICON);

		// The same component instance is returned for every cell.
		return this;
	}
}
