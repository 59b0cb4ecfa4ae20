/*
 * Tree table used by ExpandableTablePane that keeps its owner informed about editing. Expanding or
 * collapsing a node cancels the current edit, and clearing the cell editor reports which row was
 * being edited. Text field editors need two clicks to start, and typing alone does not open an
 * edit.
 */
package com.grid.tree;

import com.jidesoft.grid.EditingNotStoppedException;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TextFieldCellEditor;
import com.jidesoft.grid.TreeTable;

import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.TableCellEditor;

public class ExpandableTable extends TreeTable {

    private ExpandableTablePane owner;

    public ExpandableTable(final ExpandableTablePane owner) {
        this.owner = owner;
        // Stops key presses from starting an edit, so editing begins only through the editor's
        // click rule.
        putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
        setDoubleClickEnabled(false);
        addTreeExpansionListener(new TreeExpansionListener() {
            public void treeExpanded(TreeExpansionEvent event) {
                owner.cancelEditing();
            }

            public void treeCollapsed(TreeExpansionEvent event) {
                owner.cancelEditing();
            }
        });
        // Reads the owner setting during construction, before the pane installs a model.
        if (!owner.isExpandableColumnEnabled()) {
            setExpandableColumn(-1); // no tree column
        }
    }

    public ExpandableTablePane getOwner() {
        return owner;
    }

    /**
     * Expands or collapses the given row; a row not shown in the table is left as it is.
     */
    public void expandRow(Row row, boolean expand) {
        int index = getRowIndex(row);
        if (index >= 0)
            expandRow(index, expand);
    }

    @Override
    public void setCellEditor(TableCellEditor cellEditor) {
        // A null editor means editing has ended. The row index is read first because the
        // superclass call resets it to -1.
        int editingRow = -1;
        if (cellEditor == null)
            editingRow = getEditingRow(); // details will be gone after super call
        super.setCellEditor(cellEditor);
        // owner is still null if this runs while the superclass constructor executes.
        if (cellEditor == null && owner != null)
            owner.onEditingStopped(editingRow);
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        TableCellEditor cellEditor = super.getCellEditor(row, column);
        if (cellEditor instanceof TextFieldCellEditor)
            ((TextFieldCellEditor)cellEditor).setClickCountToStart(2);
        return cellEditor;
    }

    @Override
    public void editingStopped(final ChangeEvent e) {
        // An invalid value keeps the editor open, and the validator in ExpandableTablePane has
        // already shown the message. commitCellEditing detects the failure because the editor is
        // still installed.
        try {
            super.editingStopped(e);
        }
        catch (EditingNotStoppedException ignored) {
            // ok. Error will be shown by the validator
        }
    }
}
