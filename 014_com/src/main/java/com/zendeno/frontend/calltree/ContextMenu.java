/*
 * Builds the popup menu of a call tree view by asking the owning view which control groups it
 * shows and adding that view's actions to a MenuBuilder at fixed priorities. The one-argument
 * constructor calls initialize at once, while the protected constructor with forceInit false
 * leaves that call out.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.widgets.MenuBase;
import com.zendeno.frontend.widgets.SortMenu;

public class ContextMenu extends MenuBase {

    /**
     * Supplies every action and visibility flag that populate reads, and is assigned before
     * initialize can be called.
     */
    private CallTreeViewBase<?> owner;

    public ContextMenu(CallTreeViewBase owner) {
        this(owner, true);
    }

    protected ContextMenu(CallTreeViewBase owner, boolean forceInit) {
        this.owner = owner;
        if (forceInit) {
            initialize();
        }
    }

    @Override
    protected void populate(MenuBuilder builder) {
        // Focus, expand, collapse, select, search and export use PRIORITY_NORMAL + 80, sort, pin
        // and options use PRIORITY_NORMAL + 50, and the window action uses PRIORITY_LOW + 50.
        builder.add(owner.getFocusAction(), MenuBuilder.PRIORITY_NORMAL + 80);
        if (owner.showExpandControls()) {
            builder.add(owner.getExpandAction(), MenuBuilder.PRIORITY_NORMAL + 80);
        }
        if (owner.showSelectionControls()) {
            builder.add(owner.getCollapseAction(), MenuBuilder.PRIORITY_NORMAL + 80);
            builder.add(owner.getSelectAction(), MenuBuilder.PRIORITY_NORMAL + 80);
        }
        // The separator is added only when at least one item of the expand or selection group went
        // in above it.
        if (owner.showExpandControls() || owner.showSelectionControls()) {
            builder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 80);
        }
        if (owner.showSearchControls()) {
            builder.add(owner.getSearchAction(), MenuBuilder.PRIORITY_NORMAL + 80);
            builder.add(owner.getExportAction(), MenuBuilder.PRIORITY_NORMAL + 80);
            builder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 80);
        }
        if (owner.getSortOptions() != null) {
            builder.add(new SortMenu(owner), MenuBuilder.PRIORITY_NORMAL + 50);
        }
        builder.add(owner.getPinAction(), MenuBuilder.PRIORITY_NORMAL + 50);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
        builder.add(owner.getOptionsAction(), MenuBuilder.PRIORITY_NORMAL + 50);
        builder.addSeparator(MenuBuilder.PRIORITY_LOW + 50);
        // getParentView must return non-null here, or building the menu fails.
        builder.add(owner.getParentView().getWindowAction(), MenuBuilder.PRIORITY_LOW + 50);
    }

    protected CallTreeViewBase buildItems() {
        return owner;
    }

}
