/*
 * Renders class tree nodes with the base renderer's search highlighting, then sets one of the two
 * configured icons according to the node's isClassNode flag. Every value must be a ClassTreeNode,
 * as the cast requires.
 */
package com.welneria.framework.classfinder;

import com.welneria.framework.gui.search.SearchHighlightTreeRenderer;

import javax.swing.Icon;
import javax.swing.JTree;

public class ClassTreeCellRenderer extends SearchHighlightTreeRenderer {
	private Icon packageIcon;
	private Icon classIcon;				
	
	public void setPackageIcon(Icon packageIcon) {
		this.packageIcon = packageIcon;
	}

	public void setClassIcon(Icon classIcon) {
		this.classIcon = classIcon;
	}
	
	@Override
	protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		super.customizeStyledLabel(tree, value, selected, expanded, leaf, row, hasFocus);
		
		ClassTreeNode node = (ClassTreeNode) value;
		if (node.isClassNode()) {
			setIcon(packageIcon);
		} else {
			setIcon(classIcon);
		}
	}
}
