/*
 * Menu for a locking history graph that adds the mark-interest and clear-interest actions and a
 * separator ahead of the base entries; the held view must be a LockingHistoryGraph.
 */
package com.zendeno.frontend.locking;

import com.welneria.framework.gui.toolbar.MenuBuilder;

public class HistoryToolbarPanel extends ViewActions {

    public HistoryToolbarPanel(MonitorGraph view) {
        super(view);
    }

    @Override
    protected void populate(MenuBuilder menu) {
        LockingHistoryGraph graph = (LockingHistoryGraph) view;
        menu.addAction(graph.getInterestAction(), MenuBuilder.PRIORITY_NORMAL);
        menu.addAction(graph.getClearInterestAction(), MenuBuilder.PRIORITY_NORMAL);
        menu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        
        super.populate(menu);
    }
}
