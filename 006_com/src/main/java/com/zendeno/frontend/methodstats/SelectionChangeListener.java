/*
 * Keeps the view in step with the table selection: a selected row calls onSelectionLost(true) to
 * enable the method actions and refresh the details, while an empty selection only resets the
 * details panel.
 */
package com.zendeno.frontend.methodstats;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionChangeListener implements ListSelectionListener {
    final MethodStatisticsView owner;

    SelectionChangeListener(MethodStatisticsView statisticsView) {
        owner = statisticsView;
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        if (owner.getTable().getSelectedRow() > -1) {
            owner.onSelectionLost(true);
        } else {
            owner.statsTable.resetDetails();
        }
    }
}
