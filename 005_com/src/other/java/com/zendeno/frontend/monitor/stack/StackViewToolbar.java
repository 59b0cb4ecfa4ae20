/*
 * Selection filter menu for monitor stack views that places the view's filter button, followed by
 * a spacer, ahead of the base menu entries. It builds itself in its constructor, right after the
 * base constructor returns.
 */
package com.zendeno.frontend.monitor.stack;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.table.filter.SelectionFilterMenu;

public class StackViewToolbar extends SelectionFilterMenu<ProfileEvent> {

    /**
     * Create a new instance
     * @param view outer model
     */
    public StackViewToolbar(MonitorStackView view) {
        super(view);

        // Initialised right after the base constructor, with the view already set.
        initialize();
    }

    /** {@inheritDoc} */
    @Override
    protected void buildMenu(MenuBuilder menu) {
        // getTable is assumed to return the MonitorStackView passed in, and the cast depends on
        // that.
        menu.addAction(((MonitorStackView) getTable()).getFilterButton(), MenuBuilder.PRIORITY_LOW);
        menu.addSpacer(MenuBuilder.PRIORITY_LOW);

        super.buildMenu(menu);
    }
}
