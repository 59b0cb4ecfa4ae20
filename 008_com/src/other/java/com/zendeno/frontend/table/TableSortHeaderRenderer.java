/*
 * A sort header renderer that reads the sorted column and direction from the table's sortable
 * model on every paint, unwrapping the TreeSortModel of a tree table first.
 */
package com.zendeno.frontend.table;

import com.jidesoft.grid.TreeTable;

import javax.swing.JTable;

public class TableSortHeaderRenderer extends SortHeaderRenderer
{
	private JTable table;

	public TableSortHeaderRenderer(JTable table)
	{
		super(table);
		this.table = table;
	}

	@Override
	protected int getSortColumn()
	{
		return getSortModel().getSortColumn();
	}

	@Override
	protected boolean isSortDescending()
	{
		return getSortModel().isSortDescending();
	}

	private SortableTableModel getSortModel()
	{
		// A TreeTable's model must be a TreeSortModel; any other table must use a
		// SortableTableModel directly.
		return table instanceof TreeTable ?
				((TreeSortModel) ((TreeTable) table).getModel()).getSortableModel() :
				(SortableTableModel) table.getModel();
	}
}
