package com.zendeno.frontend.calltree3;

import com.zendeno.frontend.views.CpuView;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * On each action, shows the wait cursor on the CPU view and refreshes its views with the first
 * flag set.
 */
class RefreshActionListener implements ActionListener {
    final HotSpotsView view;

    RefreshActionListener(HotSpotsView aView) {
        view = aView;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        CpuView treeView = view.getTreeView();

        treeView.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        treeView.refreshViews(true, false);
    }
}
