/*
 * Forwards threshold spinner changes to the filter bar's onTypeChanged, which calls the view's
 * refresh, so the table is refreshed after each spinner edit.
 */
package com.zendeno.frontend.lockhistory;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ThresholdChangeListener implements ChangeListener {
    final MonitorThresholdPanel panel;

    ThresholdChangeListener(MonitorThresholdPanel panel) {
        this.panel = panel;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        panel.onTypeChanged();
    }
}
