/*
 * On each selection change in the inspection tree, asks the RefreshHandler to show the card of the
 * newly selected inspection.
 */
package com.zendeno.frontend.heapwalker2;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class InspectionSelectionListener implements TreeSelectionListener {
    final RefreshHandler view;

    InspectionSelectionListener(RefreshHandler view) {
        this.view = view;
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        view.createButtonPanel();
    }
}
