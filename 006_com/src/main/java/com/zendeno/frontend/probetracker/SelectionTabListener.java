/*
 * Forwards tab changes in TrackingSelectionDialog to refreshCurrentTab, so the newly selected
 * tab's panel re-evaluates its current selection.
 */
package com.zendeno.frontend.probetracker;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SelectionTabListener implements ChangeListener {
    final TrackingSelectionDialog owner;

    SelectionTabListener(final TrackingSelectionDialog p_owner) {
        owner = p_owner;
    }

    @Override
    public void stateChanged(final ChangeEvent e) {
        owner.refreshCurrentTab();
    }
}
