/*
 * Renders a FilterType cell as the default label plus the type's large icon from IconCache. The
 * returned component is the renderer itself, reconfigured for each cell.
 */
package com.zendeno.frontend.filterselector;

import com.zendeno.filter.FilterType;
import com.zendeno.frontend.session.IconCache;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cellrenderer for the type column in the filter panel.
 */
public class TypeCellRenderer extends DefaultTableCellRenderer {
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
												   int row, int column) {
		// The super call sets the text, colours and border before the icon is added.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		FilterType type = (FilterType) value;
		if (type != null) {
			setIcon(IconCache.getLargeIcon(type));
		}
		return this;
	}
}
