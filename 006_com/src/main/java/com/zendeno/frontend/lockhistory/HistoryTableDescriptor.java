/*
 * Popup menu for the history table that puts the show-in-graph action ahead of the entries
 * inherited from LockingHistoryPane.
 */
package com.zendeno.frontend.lockhistory;

import com.welneria.framework.gui.toolbar.MenuBuilder;

public class HistoryTableDescriptor extends LockingHistoryPane {
    public HistoryTableDescriptor(MonitorHistoryView view) {
        super(view);
    }


    @Override
    protected void populate(MenuBuilder menu) {

        // Added at high priority before super.populate, so it appears in front of the shared
        // entries.
        menu.addAction(((MonitorHistoryView)checkInitialized()).getHistoryAction(), MenuBuilder.PRIORITY_HIGH);
        super.populate(menu);
    }
}
