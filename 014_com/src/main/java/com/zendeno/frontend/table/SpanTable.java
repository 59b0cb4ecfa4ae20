/*
 * Draws a single header-less row under a source table and shares that table's column model, so its
 * cells line up with the source columns. Each cell is filled from the source model's display
 * value. Cells whose column weight exceeds one span that many columns, and the column at the data
 * model's total-row index is drawn bold. Every cell uses one shared background style.
 */
package com.zendeno.frontend.table;

import com.welneria.framework.gui.TableSupport.StyledCellRenderer;
import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.CellSpanTable;
import com.jidesoft.grid.CellStyle;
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
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class SpanTable extends CellSpanTable
{
	private static final Color spanBackground = new Color(245, 245, 245);
	private static final Border emptyBorder = BorderFactory.createEmptyBorder(3, 0, 0, 0);
	public static final CellStyle spanStyle = new CellStyle();
	static
	{
		spanStyle.setBackground(spanBackground);
	}

	private TableView<?, ?> view;
	private JTable sourceTable;
	private StyledCellRenderer boldRenderer;

	public SpanTable(TableView<?, ?> view, JTable sourceTable)
	{
		this.view = view;
		this.sourceTable = sourceTable;

		setTableHeader(null);
		setModel(new SpanTableModel());
		// Shares the source table's column model and picks it up again whenever the source table
		// replaces it, so column order and widths follow the source.
		syncColumnModel();
		sourceTable.addPropertyChangeListener("columnModel", evt ->
		{
			syncColumnModel();
		});
		setGridColor(UIManager.getColor("control"));
		setFocusable(false);
		boldRenderer = new BoldRenderer();
		setTableStyleProvider((table, rowIndex, columnIndex) -> spanStyle);
	}

	private void syncColumnModel()
	{
		setColumnModel(sourceTable.getColumnModel());
	}

	public JComponent createPanel()
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(this, BorderLayout.CENTER);
		panel.setBorder(emptyBorder);
		return panel;
	}

	public TableCellRenderer getCellRenderer(int viewRow, int viewColumn)
	{
		// Only the column whose index equals getTotalRow of the view's data model gets the bold
		// renderer; all others use the inherited renderers.
		if (viewColumn == getSpanColumn())
		{
			return boldRenderer;
		}
		return super.getCellRenderer(viewRow, viewColumn);
	}

	private int getSpanColumn()
	{
		return view.getDataModel().getTotalRow();
	}

	/**
	 * Mouse and mouse-motion events are swallowed, so clicks and drags have no effect on this row.
	 * Together with setFocusable(false), this keeps the row display-only.
	 */
	@Override
	protected void processMouseEvent(MouseEvent e)
	{
	}

	@Override
	protected void processMouseMotionEvent(MouseEvent e)
	{
	}

	/**
	 * Layout is skipped, so this table never adjusts widths in the shared column model and the
	 * source table alone sizes the columns.
	 */
	@Override
	public void doLayout()
	{
	}

	private class SpanTableModel extends AbstractTableModel implements SpanModel
	{
		/**
		 * A single CellSpan is reused and changed on each call, so callers must read it before
		 * asking for the next span.
		 */
		private CellSpan span = new CellSpan(0, 0, 1, 1);

		public CellSpan getCellSpanAt(int rowIndex, int columnIndex)
		{
			// A weight of 3 sets the column span to 3, so the cell covers three columns; weights
			// of 1 or less return null, meaning no span.
			int columnWeight = getSourceModel().getColumnWeight(columnIndex);
			if (columnWeight > 1)
			{
				span.setRow(rowIndex);
				span.setColumnSpan(columnWeight);
				return span;
			}
			return null;
		}

		public boolean isCellSpanOn()
		{
			return true;
		}

		public int getRowCount()
		{
			return 1;
		}

		public int getColumnCount()
		{
			return getSourceModel().getColumnCount();
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			return getSourceModel().getDisplayValue(columnIndex);
		}

		private SortableTableModel getSourceModel()
		{
			TableModel model = sourceTable.getModel();
			// Any tree-table source is unwrapped to its data model, which requires it to be a
			// SpanTreeTableModel; any other model must be a SortableTableModel.
			if (model instanceof TreeTableModel)
			{
				return ((SpanTreeTableModel) model).getDataModel();
			}
			else
			{
				return (SortableTableModel) model;
			}
		}
	}

	private static class BoldRenderer extends StyledCellRenderer
	{
		private Font boldFont = getFont().deriveFont(Font.BOLD);
		
		private BoldRenderer()
		{
			super(SwingConstants.LEFT, true, true);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int viewRow, int viewColumn)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, viewRow, viewColumn);
			setFont(boldFont);
			return this;
		}
	}
}
