/*
 * Replaces the rows of a thread table with a new thread list while keeping the user's place. It
 * remembers the selected thread by id and the selected stack trace entry, then swaps the rows in
 * the view's ThreadTableModel. It then reselects and scrolls to that thread wherever it now sits,
 * and finally has the view refresh from its current selection.
 */
package com.zendeno.frontend.i.threaddumps;

import java.util.ArrayList;

import javax.swing.JTable;

class ThreadListRefresher implements Runnable {
    final JTable table;
    final ArrayList threads;
    final ThreadMonitorView panel;

    ThreadListRefresher(ThreadMonitorView threadMonitorPanel, JTable table, ArrayList arrayList) {
        panel = threadMonitorPanel;
        this.table = table;
        this.threads = arrayList;
    }

    @Override
    public void run() {
        int iSelectedRow = table.getSelectedRow();
        int iSelectedIndex = panel.stackTraceView.getSelectedIndex();
        Long l = null;
        ThreadTableModel tableModel = (ThreadTableModel) panel.getDataModel();
        if (iSelectedRow > -1) {
            // The id must be read from the old rows, before setRows replaces them.
            l = tableModel.getThreadAt(iSelectedRow).getThreadId();
        }
        tableModel.setRows(threads);
        // restore the previous selection if the thread is still present
        if (iSelectedRow > -1 && l != null) {
            int iFindRow = tableModel.findRow(l);
            if (iFindRow > -1) {
                table.getSelectionModel().setSelectionInterval(iFindRow, iFindRow);
                table.scrollRectToVisible(table.getCellRect(iFindRow, 0, true));
                if (iSelectedIndex < panel.stackTraceView.getModel().getSize()) {
                    panel.stackTraceView.setSelectedIndex(iSelectedIndex);
                }
            }
        }
        panel.valueChanged(null);
    }
}
