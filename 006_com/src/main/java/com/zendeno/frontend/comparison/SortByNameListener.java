package com.zendeno.frontend.comparison;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A menu listener that sorts the given snapshot list by file name whenever the "Sort By Name" item
 * fires.
 */
class SortByNameListener implements ActionListener {
    final SnapshotListPanel panel;

    SortByNameListener(SnapshotListPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        panel.sortByName();
    }
}
