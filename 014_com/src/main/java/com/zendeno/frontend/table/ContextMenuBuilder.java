/*
 * Fills a table's context menu from the owning TableView. The menu gets a sort submenu when the
 * owner has a menu, then the header menu, then the detail chooser when a detail panel exists.
 * Unless it was built without details, it also gets the owner's menu actions and the window's
 * snapshot actions, set apart by separators.
 */
package com.zendeno.frontend.table;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.widgets.MenuBase;
import com.zendeno.frontend.widgets.SortMenu;

public abstract class ContextMenuBuilder extends MenuBase {

    private TableView owner;
    /**
     * When true, populate stops after the header and chooser entries and leaves out both
     * separators, the menu actions and the snapshot actions.
     */
    private boolean withoutDetails;

    protected ContextMenuBuilder(TableView owner) {
        this(owner, false);
    }

    protected ContextMenuBuilder(TableView owner, boolean withoutDetails) {
        this.owner = owner;
        this.withoutDetails = withoutDetails;
    }

    protected TableView buildItems() {
        return owner;
    }

    @Override
    protected void populate(MenuBuilder menuBuilder) {
        ProfilerWindow window = owner.getWindow();

        // The sort menu is built on every call to populate, but it is only added when the owner
        // reports a menu.
        SortMenu sortMenu = new SortMenu(owner);

        if (owner.hasMenu()) {
            menuBuilder.add(sortMenu, MenuBuilder.PRIORITY_NORMAL);
        }
        menuBuilder.add(owner.getHeaderMenu(), MenuBuilder.PRIORITY_NORMAL);

        if (owner.hasDetailPanel()) {
            menuBuilder.add(owner.getChooser(), MenuBuilder.PRIORITY_NORMAL);
        }

        if (!withoutDetails) {
            menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);

            menuBuilder.add(owner.getMenuActions(), MenuBuilder.PRIORITY_NORMAL);

            menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);

            menuBuilder.add(window.getSnapshotActions(), MenuBuilder.PRIORITY_BOTTOM);
        }
    }
}
