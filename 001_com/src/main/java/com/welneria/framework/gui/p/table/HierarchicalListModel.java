/*
 * One-column table model that reads its rows straight from the owning list panel's items, and each
 * row's child value is that same item. A row has a child, and so can expand into an editor, when
 * the panel's isEditable accepts its item.
 */
package com.welneria.framework.gui.p.table;

import com.jidesoft.grid.HierarchicalTableModel;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public class HierarchicalListModel<E> extends AbstractTableModel implements HierarchicalTableModel{

	private EditableListPanel<E> listEditor;
	/**
	 * Guards fireNextRowUpdated against re-entry while its own update event is being handled.
	 */
	private boolean updating;

	public HierarchicalListModel(EditableListPanel<E> listEditor){
		this.listEditor = listEditor;
	}

	@Override
	public int getRowCount(){
		return listEditor.getItems().size();
	}

	@Override
	public int getColumnCount(){
		return 1;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex){
		return listEditor.getItems().get(rowIndex);
	}

	public boolean hasChild(int row){
		return listEditor.isEditable(listEditor.getItems().get(row));
	}

	public boolean isExpandable(int row){
		return true;
	}

	public boolean isHierarchical(int row){
		return false;
	}

	public Object getChildValueAt(int row){
		return listEditor.getItems().get(row);
	}

	/**
	 * Fires an update for the row following the given one.
	 */
	public void fireNextRowUpdated(int selectedRow){
		int row = selectedRow + 1;
		// Example: with 3 rows, selecting row 2 gives row 3, which is out of range, so nothing is
		// fired.
		if(!updating && row < getRowCount()){
			updating = true;
			try{
				fireTableRowsUpdated(row, row);
			} finally{
				updating = false;
			}
		}
	}
}
