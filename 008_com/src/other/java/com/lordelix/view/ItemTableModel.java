package com.lordelix.view;

import com.jidesoft.grid.HierarchicalTableModel;

import javax.swing.table.AbstractTableModel;

/**
 * Provides the table model for the items.  Since all the interesting info
 * is the list of items, the class makes very little visible translation to
 * the list.
 *
 *
 * @param <E> the kind of items in the table
 */
class ItemTableModel<E> extends AbstractTableModel
        implements HierarchicalTableModel {

    public ItemTableModel(AbstractItemList<E> owner) {
        this.owner = owner;
    }

    @Override
    public int getRowCount() {
        // The row count tracks the owner's live list, so any change to that list must be followed
        // by a fire call.
        return owner.getItems().size();
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public Object getValueAt(int row, int column) {
        return owner.getItems().get(row);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    public boolean hasChild(int row) {
        E item = owner.getItems().get(row);
        return owner.hasChildren(item);
    }

    /**
     * Every row reports as expandable, independent of hasChild.
     */
    public boolean isExpandable(int row) {
        return true;
    }

    public boolean isHierarchical(int row) {
        return false;
    }

    /**
     * The child value is the row's own item; createChildComponent builds the detail panel from it.
     */
    public Object getChildValueAt(int row) {
        return owner.getItems().get(row);
    }

    public void refreshNextRow(int row) {
        int nextRow = row + 1;
        // For the last row there is no next row, so nothing is fired.
        if (nextRow < this.getRowCount()){
            this.fireTableRowsUpdated(nextRow, nextRow);
        }
    }

    private AbstractItemList<E> owner;
}
