package com.zendeno.frontend.i.a.table;

import java.util.ArrayList;

/**
 *  Task to put new items into the table model while keeping the selection
 */
 class SelectionRestorer implements Runnable {
     final ArrayList items;
     final BaseStatsView view;

    SelectionRestorer(BaseStatsView rev, ArrayList items) {
        this.view = rev;
        this.items = items;
    }


    @Override
    public void run() {
        // The order matters: the selection is remembered first, then cleared before the model
        // reload, then set again on the reloaded rows.
        view.loadSettings();
        // deselect rows before updating model
        view.getTable().clearSelection();
        view.getDataModel().setRows(items);
        // restore selected row and viewport
        view.chooseOutputFile();
    }
}
