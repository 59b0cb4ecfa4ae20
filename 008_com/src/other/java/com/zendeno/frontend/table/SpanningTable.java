/*
 * A one-row, headerless table that shares another table's column model, so its cells line up with
 * that table's columns and follow them when they are resized or moved. Cell values and column
 * spans come from the other table's sortable model, which is unwrapped from a TreeSortModel when
 * needed. The column that model reports through ColumnProvider is drawn with a bold renderer.
 * Mouse events and layout are ignored, so the table only displays values.
 */
package com.zendeno.frontend.table;

import com.sylanex.widgets.HeaderRenderer;
import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.CellSpanTable;
import com.jidesoft.grid.SpanModel;
import com.jidesoft.grid.TreeTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class SpanningTable extends CellSpanTable
{
	private static final Color BACKGROUND = new Color(245, 245, 245);
	private static final Border BORDER = BorderFactory.createEmptyBorder(3, 0, 0, 0);

	/**
	 * Used only to find the highlighted column through the owner's table model.
	 */
	private TableOwner<?, ?> owner;
	private JTable table;
	private HeaderRenderer.Base headerRenderer;

	public SpanningTable(TableOwner<?, ?> owner, JTable table)
	{
		this.owner = owner;
		this.table = table;
		setTableHeader(null);
		setModel(new SpanTableModel());
		// Sharing the column model keeps widths and order in step with the main table.
		setColumnModel(table.getColumnModel());
		setGridColor(UIManager.getColor("control"));
		setBackground(BACKGROUND);
		setFocusable(false);
		headerRenderer = new BoldHeaderRenderer();
	}

	public JComponent wrapInPanel()
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(this, BorderLayout.CENTER);
		panel.setBorder(BORDER);
		return panel;
	}

	@Override
	public TableCellRenderer getCellRenderer(int row, int column)
	{
		// Only the column named by ColumnProvider gets the bold renderer; the -1 returned for
		// other models matches no column.
		return column == getHighlightedColumn() ? headerRenderer : super.getCellRenderer(row, column);
	}

	private int getHighlightedColumn()
	{
		// Read on every render, so a change of model or of the reported column shows on the next
		// repaint.
		SortableTableModel model = owner.getTableModel();
		return model instanceof ColumnProvider ? ((ColumnProvider) model).getColumnIndex() : -1;
	}

	@Override
	protected void processMouseMotionEvent(MouseEvent event)
	{
		// do nothing
	}

	@Override
	protected void processMouseEvent(MouseEvent event)
	{
		// do nothing
	}

	@Override
	public void doLayout()
	{
		// do nothing
	}

	private class SpanTableModel extends AbstractTableModel implements SpanModel
	{
		/**
		 * One CellSpan object is changed and returned on every call, so a caller must use it
		 * before asking for the next span.
		 */
		private CellSpan reusableSpan = new CellSpan(0, 0, 1, 1);

		public CellSpan getCellSpanAt(int rowIndex, int columnIndex)
		{
			// The span depends only on the column, so every row gets the same span; only the row
			// and the column span of the shared CellSpan are updated.
			int span = getSourceModel().getColumnSpan(columnIndex);
			if (span > 1)
			{
				reusableSpan.setRow(rowIndex);
				reusableSpan.setColumnSpan(span);
				return reusableSpan;
			}
			return null;
		}

		public boolean isCellSpanOn()
		{
			return true;
		}

		public int getRowCount()
		{
			// Always exactly one row.
			return 1;
		}

		public int getColumnCount()
		{
			return getSourceModel().getColumnCount();
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			SortableTableModel model = getSourceModel();
			return model instanceof ColumnProvider ?
					((ColumnProvider) model).getColumnValue(columnIndex) : null;
		}

		private SortableTableModel getSourceModel()
		{
			TableModel model = table.getModel();
			// A TreeTableModel is assumed to be a TreeSortModel; any other model must itself be a
			// SortableTableModel or the cast fails.
			return model instanceof TreeTableModel ?
					((TreeSortModel) model).getSortableModel() : (SortableTableModel) model;
		}
	}

	private static class BoldHeaderRenderer extends HeaderRenderer.Base
	{
		/**
		 * Computed once when the renderer is built.
		 */
		private Font boldFont = getFont().deriveFont(Font.BOLD);

		private BoldHeaderRenderer()
		{
			super(2, true, true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Set after the superclass call so it replaces whatever font that call applied.
			setFont(boldFont);
			return this;
		}
	}
}
