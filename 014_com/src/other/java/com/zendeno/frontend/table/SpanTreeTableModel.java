/*
 * Exposes a SortableTableModel as a tree table whose column count, names, classes and cell spans
 * come from the wrapped model, and whose rows are never expandable.
 */
package com.zendeno.frontend.table;

import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.RootExpandableRow;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.SpanModel;
import com.jidesoft.grid.TreeTableModel;

public class SpanTreeTableModel<M extends SortableTableModel> extends TreeTableModel<Row> implements SpanModel
{
	private M model;
	
	public SpanTreeTableModel(M model)
	{
		this.model = model;
	}
	
	public void clear()
	{
		((RootExpandableRow)getRoot()).removeAllChildren();
	}
	
	public M getDataModel()
	{
		return model;
	}
	
	public int getColumnCount()
	{
		return model.getColumnCount();
	}
	
	public String getColumnName(int column)
	{
		return model.getColumnName(column);
	}
	
	public Class getColumnClass(int column)
	{
		// Column 0 reports TreeTableModel.class in place of the wrapped model's class; other
		// columns pass through unchanged.
		if(column == 0)
			return TreeTableModel.class;
		return model.getColumnClass(column);
	}
	
	/**
	 * Sorts the wrapped model by the column, then walks the tree to sort nested row models the
	 * same way.
	 */
	public void updateColumn(int column)
	{
		model.sortByColumn(column, false);
		updateRows((ExpandableRow)getRoot(), column);
	}
	
	/**
	 * At each level only the first TreeRow whose model is not the wrapped one is sorted, then
	 * every TreeRow child is visited. If a level holds rows A and B with their own models, only
	 * A's model is sorted there.
	 */
	private void updateRows(ExpandableRow node, int column)
	{
		int count = node.getChildrenCount();
		boolean set = false;
		for(int i=0; i<count; i++)
		{
			Object child = node.getChildAt(i);
			if(child instanceof TreeRow)
			{
				TreeRow row = (TreeRow)child;
				SortableTableModel rowModel = row.getModel();
				if(rowModel != model && !set)
				{
					rowModel.sortByColumn(column, false);
					set = true;
				}
				updateRows(row, column);
			}
		}
	}
	
	public boolean isExpandable(Row treeTableNode)
	{
		return false;
	}
	
	public CellSpan getCellSpanAt(int rowIndex, int columnIndex)
	{
		return model.getCellSpanAt(rowIndex, columnIndex);
	}
	
	public boolean isCellSpanOn()
	{
		return model.isCellSpanOn();
	}
}
