/*
 * Runnable that shows a received statistics list: it switches the view to the split pane card,
 * clears the table selection so an old row index is not carried onto the new rows, then replaces
 * the model's rows.
 */
package com.zendeno.frontend.methodstats;

import java.util.ArrayList;

class RefreshTask implements Runnable {
    final ArrayList stats;
    final MethodStatisticsView owner;

    RefreshTask(MethodStatisticsView methodStatisticsView, ArrayList arrayList) {
        owner = methodStatisticsView;
        stats = arrayList;
    }

    @Override
    public void run() {
        owner.setCurrentCard("splitPaneEnabled");
        owner.getTable().clearSelection();
        ((MethodStatisticsTableModel) owner.getDataModel()).setRows(stats);
    }
}
