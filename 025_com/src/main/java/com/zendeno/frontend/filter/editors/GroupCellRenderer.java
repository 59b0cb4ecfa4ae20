/*
 * Renders a table cell as its value wrapped in square brackets, with the shared group icon. The
 * value is cast to String, so any other type throws, while null shows as "[null]".
 */
package com.zendeno.frontend.filter.editors;

import com.zendeno.frontend.DialogUtil;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class GroupCellRenderer extends DefaultTableCellRenderer {
	public static final Icon groupIcon = DialogUtil.loadIcon("group_16.png");

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, "[" + (String)value + "]", isSelected, hasFocus, row, column);
		setIcon(groupIcon);
		return this;
	}

}
