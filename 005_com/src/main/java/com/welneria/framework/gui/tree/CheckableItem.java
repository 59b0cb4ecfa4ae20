package com.welneria.framework.gui.tree;

import javax.swing.Icon;

/**
 * One row of a check list or check tree: its check state, visibility, text and the icons for the
 * normal, selected and disabled look.
 */
public interface CheckableItem
{
	Icon getIcon();

	Icon getSelectedIcon();

	Icon getDisabledIcon();

	String getText();

	boolean isExpandable();

	boolean isVisible();

	boolean isChecked();

	boolean isSelectable();

	/**
	 * propagate tells an item with children to give them the same state.
	 */
	void setChecked(boolean checked, boolean propagate);
}
