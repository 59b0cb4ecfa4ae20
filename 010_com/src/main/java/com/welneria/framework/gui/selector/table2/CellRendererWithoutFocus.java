/*
 * Cell renderer type that EditableListPanel.createCellRenderer must return. It adds nothing beyond
 * redeclaring the TableCellRenderer method.
 */
package com.welneria.framework.gui.selector.table2;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public interface CellRendererWithoutFocus extends TableCellRenderer {

	@Override
	Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column);

}
