/*
 * A tree-table row that holds a value and the sortable model that formats it. Column values come
 * from getOwnValue first. When that returns null, the value comes from the model, keyed by this
 * row's index among its parent's children.
 */
package com.zendeno.frontend.table;

import com.jidesoft.grid.DefaultExpandableRow;
import com.jidesoft.grid.RootExpandableRow;

public abstract class ExpandableValueRow extends DefaultExpandableRow
{
	private SortableTableModel model;
	private Object value;

	public ExpandableValueRow(Object value, SortableTableModel model)
	{
		this.value = value;
		this.model = model;
	}

	public Object getValue()
	{
		return value;
	}

	public SortableTableModel getModel()
	{
		return model;
	}

	public final Object getValueAt(int column)
	{
		Object result = getOwnValue(column);
		if (result == null)
		{
			// Requires a parent; the index counts siblings only, not rows across the whole table.
			int rowIndex = getParent().getChildIndex(this);
			result = model.getDisplayValue(rowIndex, column, value);
		}
		return result;
	}

	protected Object getOwnValue(int column)
	{
		return null;
	}

	protected SortableTableModel getRootModel()
	{
		ExpandableValueRow row = this;
		// Walks up until the parent is the root row and returns that top-level ancestor's model;
		// every ancestor on the way must be an ExpandableValueRow or the cast fails.
		while (!(row.getParent() instanceof RootExpandableRow))
		{
			row = (ExpandableValueRow) row.getParent();
		}
		return row.getModel();
	}

	public String getDisplayText()
	{
		return model.toText(value);
	}

	public String getToolTip()
	{
		return null;
	}
}
