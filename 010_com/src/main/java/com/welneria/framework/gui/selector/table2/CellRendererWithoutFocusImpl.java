/*
 * Styled table cell renderer that satisfies CellRendererWithoutFocus on top of JIDE's
 * StyledTableCellRenderer.
 */
package com.welneria.framework.gui.selector.table2;

import com.jidesoft.grid.StyledTableCellRenderer;

import java.awt.Component;

import javax.swing.JTable;

public class CellRendererWithoutFocusImpl extends StyledTableCellRenderer implements CellRendererWithoutFocus {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// Passes false for hasFocus whatever the table reports, so the focused-cell look is never
		// drawn.
		return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
	}
}
