package com.selmevel.ui.chooser;

import com.welneria.framework.classbrowser.TreeDirectoryNode;
import com.app.ui.cells.HighlightTreeCellRenderer;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;

/**
 * Uses the enabled icon for accepted nodes and the disabled one otherwise. Every tree value must
 * be a TreeDirectoryNode.
 */
public class IconTreeCellRenderer extends HighlightTreeCellRenderer {
	private Icon enabledIcon;
	private Icon disabledIcon;

	public void setEnabledIcon(Icon icon) {
		this.enabledIcon = icon;
	}
	
	public void setDisabledIcon(Icon icon) {
		this.disabledIcon = icon;
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		// Called first so the icon set below replaces the default one.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		TreeDirectoryNode node = (TreeDirectoryNode)value;
		if (node.isAccepted())
			setIcon(enabledIcon);
		else
			setIcon(disabledIcon);
		return this;
	}
}
