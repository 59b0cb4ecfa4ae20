/*
 * Gives the sort header renderer the sort column and direction kept by the MonitorTableModel
 * behind the table.
 */
package com.zendeno.frontend.history.table;

import com.jidesoft.grid.TreeTable;

import javax.swing.JTable;

public class HeaderRenderer extends SortHeaderRenderer {
    private JTable table;

    public HeaderRenderer(JTable table) {
        super(table);
        this.table = table;
    }

    @Override
    protected int getSortColumnIndex() {
        return getTableModel().getSortColumn();
    }

    @Override
    protected boolean isSortAscending() {
        return !getTableModel().isSortDescending();
    }

    private MonitorTableModel getTableModel() {
        // A TreeTable holds a TreeSpanModel wrapper, and the sort state lives in its data model.
        if (table instanceof TreeTable) {
            return ((TreeSpanModel) ((TreeTable) table).getModel()).getDataModel();
        }

        return (MonitorTableModel) table.getModel();
    }
}
