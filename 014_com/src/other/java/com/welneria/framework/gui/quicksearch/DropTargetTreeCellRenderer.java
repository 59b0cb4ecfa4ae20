/*
 * Tree cell renderer that draws the row under an on-node drop as selected, using the look-and-feel
 * drop colours when they are defined and the selection colours when they are not.
 */
package com.welneria.framework.gui.quicksearch;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.UIManager;

public class DropTargetTreeCellRenderer extends TreeCellRendererBase {
	private boolean dropTarget;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
		
		dropTarget = false;
		Color color = null;
		JTree.DropLocation dropLocation = tree.getDropLocation();
		// A child index of -1 means the drop is onto the node itself, not between children, and
		// only the row now being rendered qualifies.
		if (dropLocation != null 
				&& dropLocation.getChildIndex() == -1 
				&& tree.getRowForPath(dropLocation.getPath()) == row) {
			dropTarget = true;
			color = UIManager.getColor("Tree.dropCellForeground");
			if (color == null) {
				color = getTextSelectionColor();
			}
		}
		super.getTreeCellRendererComponent(tree, value, selected || dropTarget, 
				expanded, leaf, row, hasFocus);
		
		if (dropTarget) {
			setForeground(color);
		}
		return this;
	}
	
	@Override
	public Color getBackgroundNonSelectionColor() {
		// The flag is left over from the latest render call, so this colour follows the cell
		// rendered last.
		if (dropTarget) {
			Color color = UIManager.getColor("Tree.dropCellBackground");
			if (color == null) {
				color = getBackgroundSelectionColor();
			}
			return color;
		} else {
			return super.getBackgroundNonSelectionColor();
		}
	}
}
