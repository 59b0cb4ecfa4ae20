/*
 * Draws a group-name cell as the name in square brackets with the group icon, so "Filter group"
 * shows as "[Filter group]". FilterSelectorPanel registers it for the group-name context.
 */
package com.zendeno.frontend.filterselector;

import com.zendeno.frontend.DialogUtil;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class GroupIconRenderer extends DefaultTableCellRenderer
{
	public static final Icon GROUP_ICON=DialogUtil.loadIcon("group_16.png");

	@Override
	public Component getTableCellRendererComponent(JTable table,Object value,boolean isSelected,boolean hasFocus,int row,int column)
	{
		String name=(String)value;
		// The bracketed text goes through the default renderer before the icon is set, and a null
		// name becomes "[null]" through string concatenation.
		super.getTableCellRendererComponent(table,"["+name+"]",isSelected,hasFocus,row,column);
		setIcon(GROUP_ICON);
		return this;
	}
}
