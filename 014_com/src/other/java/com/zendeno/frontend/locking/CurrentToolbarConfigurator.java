/*
 * Adds the history view's mark and unmark actions, then a separator, ahead of the base entries.
 * The cast requires the view to be a LockingHistoryGraphView and fails with ClassCastException
 * otherwise.
 */
package com.zendeno.frontend.locking;

import com.welneria.framework.gui.toolbar.MenuBuilder;

public class CurrentToolbarConfigurator extends ToolbarConfigurator {

    public CurrentToolbarConfigurator(LockingGraphViewBase view) {
        super(view);
    }

    @Override
    protected void populate(MenuBuilder builder) {
        LockingHistoryGraphView history = (LockingHistoryGraphView) view;
        
        builder.add(history.getNavigationPanel(), MenuBuilder.PRIORITY_NORMAL);
        builder.add(history.getInterestAction(), MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        
        super.populate(builder);
    }
}
