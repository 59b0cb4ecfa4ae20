package com.zendeno.frontend.comparison;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A menu listener that sorts the given snapshot list by time whenever the "Sort By Creation Time"
 * item fires.
 */
class SortByTimeListener implements ActionListener {
    final SnapshotListPanel panel;

    SortByTimeListener(SnapshotListPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        panel.sortByTime();
    }
}
