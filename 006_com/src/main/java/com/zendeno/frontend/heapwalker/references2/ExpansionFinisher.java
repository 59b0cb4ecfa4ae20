/*
 * Finishes a background row expansion on the Swing event thread: it fills the expanded row with
 * the loaded children, or, when no rows were loaded, deselects the row and collapses it.
 */
package com.zendeno.frontend.heapwalker.references2;

import com.zendeno.frontend.history.table.ResultTable;

class ExpansionFinisher implements Runnable {

    final ExpansionLoader loader;

    ExpansionFinisher(ExpansionLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        if (loader.rows != null) {
            loader.fillRows();
        }
        else {
            // Clearing the selected mark lets expandInvocationNode start a new load the next time
            // the row is expanded.
            loader.expandedRow.setSelected(false);
            ResultTable table = loader.owner.getTable2();
            table.expandRow(table.getRowIndex(loader.expandedRow), false);
        }
    }
}
