/*
 * Runs on the Swing event thread, queued by BarPanel.scheduleUpdate, and merges a batch of counter
 * sources into the panel's rows. A row matched by record id gets the new sample; a new one is
 * inserted by start time. With removeMissing, rows whose sample is not in the batch are dropped.
 * Visible rows and the chart are then rebuilt.
 */
package com.zendeno.frontend.chart.bars;

import com.zendeno.core.model2.ListItem;
import com.zendeno.core.model.CounterSource;
import com.zendeno.frontend.FrontendFrame;

import java.util.Collection;
import java.util.Iterator;

class RefreshTask implements Runnable {
    final Collection selection;
    final boolean removeMissing;
    final BarPanel owner;

    RefreshTask(BarPanel panel, Collection selection, boolean removeMissing) {
        this.owner = panel;
        this.selection = selection;
        this.removeMissing = removeMissing;
    }

    @Override
    public void run() {
        FrontendFrame frame = (FrontendFrame)this.owner.getSession();
        // When not live, the slot is taken directly from the session view's current time, without
        // the division updateTimeSlot applies.
        if (!frame.getSessionControl().isLive())
            this.owner.timeSlot = frame.getSessionView().getCurrentTime();
        this.owner.removeRows();
        for (Iterator iterator = this.selection.iterator(); iterator.hasNext();) {
            CounterSource source = (CounterSource)iterator.next();
            Long id = source.getRecordId();
            ListItem row = (ListItem)this.owner.rowsByKey.get(id);
            if (row != null) {
                row.setSample(source);
                continue;
            }
            row = this.owner.toRow(source);
            // Inserting at its start-time position keeps rows sorted for later binary searches.
            this.owner.rows.insertElementAt(row, this.owner.findInsertIndex(row));
            this.owner.rowsByKey.put(id, row);
        }

        if (this.removeMissing) {
            for (int i = this.owner.rows.getSize() - 1; i >= 0; i--) {
                ListItem item = this.owner.toRowOf(this.owner.rows.get(i));
                CounterSource source = item.getSample();
                if (!this.selection.contains(source)) {
                    this.owner.rows.remove(i);
                    this.owner.rowsByKey.remove(source.getRecordId());
                }
            }

        }
        this.owner.removeRows();
        this.owner.syncRows();
        this.owner.refresh();
        // timeSlot is -1 after onClear; in a live session it is derived from the session control
        // on the first refresh.
        if (this.owner.timeSlot == -1 && frame.getSessionControl().isLive())
            this.owner.updateTimeSlot();
    }
}
