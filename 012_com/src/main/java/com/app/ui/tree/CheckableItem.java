package com.app.ui.tree;

import javax.swing.Icon;

/**
 * An item shown with a check box in an item tree: its label, icons and font, and its check and
 * enabled state.
 */
public interface CheckableItem
{
	Icon getOpenIcon();

	Icon getClosedIcon();

	Icon getLeafIcon();

	String getLabel();

	boolean isBold();

	boolean isEnabled();

	boolean isSelected();

	/**
	 * recursive tells an item with children to give them the same state.
	 */
	void setSelected(boolean selected, boolean recursive);
}
