/*
 * Property table whose first column is drawn with ValueRenderer and locked to a width measured
 * from the rendered values of its non-category rows. repaintEditor installs the renderer before
 * measuring, so the measured widths come from that renderer.
 */
package com.welneria.framework.gui.property2;

import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Property;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Property table whose first column is sized to fit its rendered values.
 */
public class PropertyValueTable extends EnhancedPropertyTable {

	public static final EditorContext VALUE_DISPLAY = new EditorContext(
			"valueDisplay"); //$NON-NLS-1$

	static {
		// Registered for String values in the VALUE_DISPLAY context; its setEnabled ignores every
		// call, so the label keeps its enabled look.
		CellRendererManager.registerRenderer(String.class,
				new DefaultTableCellRenderer() {
					@Override
					public void setEnabled(boolean enabled) {
					}
				}, VALUE_DISPLAY);
	}
	
	private TableColumn removeFocusListener() {
		return getColumnModel().getColumn(0);
	}

	public void repaintEditor() {
		final TableColumn column = removeFocusListener();
		column.setCellRenderer(new ValueRenderer());
		
		final int width = computeFirstColumnWidth();
		// Setting the preferred, current, minimum and maximum widths to the same value stops the
		// column from being resized.
		column.setPreferredWidth(width);
		column.setWidth( width );
		column.setMinWidth( width );
		column.setMaxWidth( width );
	}

	private int computeFirstColumnWidth() {
		int w = 0;
		int n = getModel().getRowCount();
		for (int i = 0; i < n; i++) {
			TableCellRenderer cr = getCellRenderer(i, 0);
			// Every row must be a Property; category rows are skipped and do not count toward the
			// width.
			Property row = (Property) getRowAt(i);
			if ( !row.isCategoryRow() ) {
				
				Object value = row.getValueAt(0);
				Component c = cr.getTableCellRendererComponent(this, value,
						false, false, i, 0);
				w = Math.max(c.getPreferredSize().width, w);
			}
		}
		// Adds 8 pixels of padding with a floor of 70, so a widest value of 40 gives 70 and one of
		// 100 gives 108.
		return Math.max(w + 8, 70);
	}

	public static class ValueRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(final JTable table,
				final Object value, final boolean isSelected,
				final boolean hasFocus, final int row, final int column) {
			JLabel r = (JLabel) super.getTableCellRendererComponent(table,
					value, isSelected, hasFocus, row, column);

			if (value instanceof Icon) {
				r.setIcon((Icon) value);
				r.setText(null);
				r.setHorizontalAlignment(JLabel.CENTER);
			} else {
				// The same renderer paints every cell, so an icon left from an earlier Icon cell
				// has to be cleared here.
				setIcon(null);
				r.setHorizontalAlignment(JLabel.LEADING);
			}

			return r;
		}
	}
}
