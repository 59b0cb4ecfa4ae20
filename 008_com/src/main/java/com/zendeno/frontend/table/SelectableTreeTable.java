/*
 * A table over a TreeSortModel whose columns, column specs and cell text all come from the wrapped
 * sortable model. Column selection is held on the first column, so clicks select whole rows.
 * setModel installs the model and rebuilds the columns, the renderer draws tree expand controls
 * without a focus border, and rows the model reports as hidden show no text.
 */
package com.zendeno.frontend.table;

import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeExpandablePanel;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableCellRenderer;
import com.sylanex.widgets.tree.ExpandPanel;
import com.sylanex.widgets.table.ExtendedTable;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class SelectableTreeTable extends ExtendedTable
{
	public SelectableTreeTable(TreeSortModel model)
	{
		setModel(model);
		// Any column selection other than column 0 is moved back to column 0, including when no
		// column is selected (-1); the reset fires this listener again, but the selected column is
		// then 0, so it stops.
		getColumnModel().getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				if (getSelectedColumn() != 0)
				{
					getColumnModel().getSelectionModel().setSelectionInterval(0, 0);
				}
			}
		});
	}

	@Override
	public void setModel(TableModel model)
	{
		super.setModel(model);
		// Columns are rebuilt only for a TreeSortModel; any other model keeps the current column
		// model.
		if (model instanceof TreeSortModel)
		{
			((TreeSortModel) model).getSortableModel().setupColumns(this);
		}
	}

	@Override
	protected ColumnSpec[] createColumnSpecs()
	{
		// Assumes the current model is a TreeSortModel; any other model fails this cast.
		return ((TreeSortModel) getModel()).getSortableModel().getFilterTypes();
	}

	@Override
	protected TableCellRenderer createCellRenderer()
	{
		return new TreeTableCellRenderer()
		{
			@Override
			protected TreeExpandablePanel createTreeExpandablePanel(TreeTable treeTable)
			{
				return new ExpandPanel(SelectableTreeTable.this);
			}

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				// hasFocus is forced to false so the focused cell is drawn like the others.
				return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
			}
		};
	}

	@Override
	protected String getCellText(Row row, ColumnSpec columnSpec)
	{
		// A hidden row yields null text instead of the value the superclass would produce.
		return ((TreeSortModel) getModel()).isRowHidden(row) ? null : super.getCellText(row, columnSpec);
	}
}
