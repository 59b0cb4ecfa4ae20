/*
 * Single-column table model that reads rows directly from the owner panel's item list and offers
 * each row's item as its own child value. Whether a row gets a child panel depends on the owner's
 * isEditable. Rows are never nested as sub-tables, because isHierarchical is false.
 */
package com.welneria.framework.gui.selector.table2;

import com.jidesoft.grid.HierarchicalTableModel;

import javax.swing.table.AbstractTableModel;

public class ExpandableListTableModel<E> extends AbstractTableModel implements HierarchicalTableModel {

	private EditableListPanel<E> owner;

	/**
	 * Guards updateNextRow against re-entry while its update event is being handled.
	 */
	private boolean updating;

	public ExpandableListTableModel(EditableListPanel<E> owner) {
		this.owner = owner;
	}

	@Override
	public int getRowCount() {
		return owner.getItems().size();
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return owner.getItems().get(rowIndex);
	}

	@Override
	public boolean hasChild(int row) {
		return owner.isEditable(owner.getItems().get(row));
	}

	@Override
	public boolean isExpandable(int row) {
		return true;
	}

	@Override
	public boolean isHierarchical(int row) {
		return false;
	}

	@Override
	public Object getChildValueAt(int row) {
		return owner.getItems().get(row);
	}

	/**
	 * For example, with 3 rows and row 1 selected, row 2 is refreshed; with row 2 selected, next
	 * is 3, which is not below 3, so nothing fires.
	 */
	public void updateNextRow(int row) {
		int next = row + 1;
		if (!updating && next < getRowCount()) {
			updating = true;
			try {
				fireTableRowsUpdated(next, next);
			} finally {
				updating = false;
			}
		}
	}

}
