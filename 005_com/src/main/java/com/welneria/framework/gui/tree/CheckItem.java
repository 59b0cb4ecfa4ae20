/*
 * Describes a tree entry that can be checked and has icons, text, a bold flag, a checkable flag
 * and an enabled flag. By default the display value is its text.
 */
package com.welneria.framework.gui.tree;

import javax.swing.Icon;

public interface CheckItem
{
	boolean isChecked();

	void setChecked(boolean checked, boolean toggle);

	Icon getOpenIcon();

	Icon getClosedIcon();

	Icon getLeafIcon();

	String getText();

	boolean isBold();
	
	boolean isCheckable();
	
	boolean isEnabled();
	
	default Object getDisplayValue()
	{
		return getText();
	}
}
