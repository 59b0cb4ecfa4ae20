/*
 * Reacts to a thread status change by recomputing the rows and column headers, then reselecting
 * the earlier record if it is still in the model. The record is captured before updateRows,
 * because afterwards the selected index may point at a different row.
 */
package com.zendeno.frontend.methodstats;

import com.zendeno.core.model.ThreadSampleSeries;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReselectActionListener implements ActionListener {
    final MethodStatisticsView owner;

    ReselectActionListener(MethodStatisticsView statisticsView) {
        owner = statisticsView;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        ThreadSampleSeries current = owner.getSelectedRecord();
        ((MethodStatisticsTableModel) owner.getDataModel()).updateRows();
        owner.updateHeaderNames();
        if (current != null) {
            int index = ((MethodStatisticsTableModel) owner.getDataModel()).indexOf(current);
            if (index >= 0) {
                owner.getTable().getSelectionModel().setSelectionInterval(index, index);
            }
        }
    }
}
