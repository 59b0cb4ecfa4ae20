/*
 * Table model that reads rows directly from the owning panel's item view. It has one column, and
 * the item itself serves as both the cell value and the child value. Change events are fired by
 * the panel, and hasChild defers to the panel's selectability rule.
 */
package com.welneria.framework.gui.listedit.panels;

import com.jidesoft.grid.HierarchicalTableModel;

import javax.swing.table.AbstractTableModel;

class ListTableModel extends AbstractTableModel implements HierarchicalTableModel
{
	private EditableListPanel owner;

	public ListTableModel(EditableListPanel owner)
	{
		this.owner = owner;
	}

	public int getRowCount()
	{
		return owner.getItemsView().size();
	}

	public int getColumnCount()
	{
		return 1;
	}

	/** {@inheritDoc} */
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		return owner.getItemsView().get(rowIndex);
	}

	/** {@inheritDoc} */
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return false;
	}

	public boolean hasChild(int rowIndex)
	{
		return owner.isItemSelectable(owner.getItemsView().get(rowIndex));
	}

	public boolean isExpandable(int rowIndex)
	{
		return true;
	}

	public boolean isHierarchical(int rowIndex)
	{
		return false;
	}

	public Object getChildValueAt(int rowIndex)
	{
		return owner.getItemsView().get(rowIndex);
	}

	/**
	 * Fires an update only for the row after pos, if that row exists. With 5 rows and pos 4,
	 * nothing fires because 5 is not less than 5.
	 */
	public void refreshNextRow(int pos)
	{
		if (pos + 1 < getRowCount())
		{
			fireTableRowsUpdated(pos + 1, pos + 1);
		}
	}
}
