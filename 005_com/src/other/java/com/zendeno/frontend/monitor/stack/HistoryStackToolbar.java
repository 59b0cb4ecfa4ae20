package com.zendeno.frontend.monitor.stack;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;

/**
 * Filter menu for stack entries
 */
public class HistoryStackToolbar extends StackViewToolbar {

    /**
     * Create a new instance
     * @param view outer model
     */
    public HistoryStackToolbar(MonitorHistoryView view) {
        super(view);
    }

    /** {@inheritDoc} */
    @Override
    protected void buildMenu(MenuBuilder menu) {
        // getTable() returns the view passed in the constructor, which is always a
        // MonitorHistoryView here, so the cast holds.
        menu.addAction(((MonitorHistoryView) getTable()).getGraphAction(), MenuBuilder.PRIORITY_LOW);

        super.buildMenu(menu);
    }
}
