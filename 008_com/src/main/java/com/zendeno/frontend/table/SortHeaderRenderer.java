/*
 * Renders a header cell as its text followed by a direction arrow on the sorted column, plus
 * static helpers that size a column to fit its header text. Subclasses supply the sorted model
 * column and its direction. The renderer converts that model index to a view index before
 * comparing it with the painted column, so the arrow follows the column when columns are
 * reordered.
 */
package com.zendeno.frontend.table;

import com.jidesoft.icons.JideIconsFactory;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public abstract class SortHeaderRenderer implements TableCellRenderer
{
	private static final Icon DOWN_ICON = JideIconsFactory.getImageIcon("jide/direction_down.gif");
	private static final Icon UP_ICON = JideIconsFactory.getImageIcon("jide/direction_up.gif");

	/**
	 * Created on the first measureText call and reused for every later measurement; it belongs to
	 * no displayed table.
	 */
	private static DefaultTableCellRenderer measureRenderer;

	/**
	 * Sets preferred, minimum and maximum width to the same value, so the user cannot resize the
	 * column; the header text width is used when it is larger than minWidth.
	 */
	public static void fitColumnWidth(TableColumn column, int minWidth)
	{
		int width = Math.max(measureText(column.getHeaderValue().toString()), minWidth);
		column.setPreferredWidth(width);
		column.setMinWidth(width);
		column.setMaxWidth(width);
	}

	public static int measureText(String text)
	{
		if (measureRenderer == null)
		{
			measureRenderer = (DefaultTableCellRenderer) (new JTableHeader()).getDefaultRenderer();
		}
		// Called with a null table only to reset the shared renderer's state; the text and icon
		// are then set explicitly.
		measureRenderer.getTableCellRendererComponent(null, text, false, false, 0, 0);
		measureRenderer.setText(text);
		measureRenderer.setHorizontalTextPosition(SwingConstants.LEADING);
		// The arrow is always included so the measured width leaves room for it, whether or not
		// the column is sorted later.
		measureRenderer.setIcon(DOWN_ICON);
		return measureRenderer.getPreferredSize().width;
	}

	private DefaultTableCellRenderer delegate;

	public SortHeaderRenderer(JTable table)
	{
		delegate = (DefaultTableCellRenderer) table.getTableHeader().getDefaultRenderer();
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// A null value shows a single space rather than empty text.
		delegate.setText(value == null ? " " : value.toString());
		delegate.setHorizontalTextPosition(SwingConstants.LEADING);
		// The delegate is shared by every header cell, so the tooltip is cleared for any value
		// that is not a TooltipValue.
		delegate.setToolTipText(value instanceof TooltipValue ? ((TooltipValue) value).getTooltip() : null);
		if (column == table.convertColumnIndexToView(getSortColumn()))
		{
			// Descending shows the up arrow and ascending shows the down arrow.
			delegate.setIcon(isSortDescending() ? UP_ICON : DOWN_ICON);
		}
		else
		{
			delegate.setIcon(null);
		}
		return delegate;
	}

	protected abstract int getSortColumn();
	protected abstract boolean isSortDescending();
}
