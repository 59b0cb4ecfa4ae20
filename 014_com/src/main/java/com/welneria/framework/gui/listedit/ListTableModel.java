package com.welneria.framework.gui.listedit;

import com.jidesoft.grid.HierarchicalTableModel;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for the hierarchical edit list table.
 *
 * @param E - List type.
 */
class ListTableModel<E> extends AbstractTableModel implements HierarchicalTableModel
{
	private EditList<E> owner;
	private boolean updating;

	public ListTableModel(final EditList<E> owner)
	{
		super();
		this.owner = owner;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	@Override
	public int getRowCount()
	{
		// Rows map one to one onto the owner's item list, so the list must not change without
		// firing the matching model event.
		return owner.getItems().size();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	@Override
	public int getColumnCount()
	{
		return 1;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(int rowIndex, int colIndex)
	{
		return owner.getItems().get(rowIndex);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see javax.swing.table.TableModel#isCellEditable(int, int)
	 */
	@Override
	public boolean isCellEditable(final int row, final int column)
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.jidesoft.grid.HierarchicalTableModel#hasChild(int)
	 */
	@Override
	public boolean hasChild(int paramInt)
	{
		// A row has an expandable child editor only when the owner allows editing of that item.
		return owner.canEdit(owner.getItems().get(paramInt));
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.jidesoft.grid.HierarchicalTableModel#isExpandable(int)
	 */
	@Override
	public boolean isExpandable(int paramInt)
	{
		return true;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.jidesoft.grid.HierarchicalTableModel#isHierarchical(int)
	 */
	@Override
	public boolean isHierarchical(int paramInt)
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.jidesoft.grid.HierarchicalTableModel#getChildValueAt(int)
	 */
	@Override
	public Object getChildValueAt(int paramInt)
	{
		// The child value is the row's item itself; createChildComponent builds the cell panel
		// from it.
		return owner.getItems().get(paramInt);
	}

	/**
	 * Refreshes the table row following {@code row}, if there is one.
	 *
	 * @param row The row whose successor will be refreshed.
	 */
	public void refreshFollowingRow(int row)
	{
		// Example: with 5 rows, row 3 refreshes row 4, while row 4 becomes 5 and nothing fires.
		row++;

		// The updating flag blocks re-entry if listeners react to the update by calling this
		// again.
		if (!updating && row < getRowCount())
		{
			updating = true;

			try
			{
				fireTableRowsUpdated(row, row);
			}
			finally
			{
				updating = false;
			}
		}
	}
}
