/*
 * Aggregation host model for monitor views; it keeps a reference back to its view and returns its
 * root node typed as a MonitorRecord.
 */
package com.zendeno.frontend.lockhistory;

import com.zendeno.core.model.MonitorRecord;
import com.zendeno.frontend.tree2.ViewModel;

class MonitorEntryModel extends ViewModel {
    final AbstractMonitorView view;

    MonitorEntryModel(AbstractMonitorView view) {
        this.view = view;
    }

    @Override
    public MonitorRecord getRootNode() {
        return (MonitorRecord) super.getRootNode();
    }
}
