/*
 * Forces a result table's column selection back to column zero whenever it is anything else,
 * including no selection at all.
 */
package com.zendeno.frontend.history.table;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ColumnSelectionGuard implements ListSelectionListener {
    final ResultTable table;

    ColumnSelectionGuard(ResultTable table) {
        this.table = table;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (table.getSelectedColumn() != 0) {
            // This reset fires valueChanged again, which then returns since column 0 is selected.
            table.getColumnModel().getSelectionModel().setSelectionInterval(0, 0);
        }
    }
}
