/*
 * Builds the bookmark view's context menu: the base items, then the edit and remove actions and a
 * spacer, all at low priority. The view field is assigned before buildMenu because addMenuItems
 * reads the view's actions.
 */
package com.zendeno.frontend.bookmarks.view;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.ui.display.grid.ToolbarSetup;

public class BookmarkToolbarSetup extends ToolbarSetup {
    private BookmarkView view;

    public BookmarkToolbarSetup(BookmarkView view) {
        super(view);
        this.view = view;
        buildMenu();

    }

    @Override
    protected void addMenuItems(MenuBuilder menu) {
        super.addMenuItems(menu);
        menu.addAction(view.getEditAction(), MenuBuilder.PRIORITY_LOW);
        menu.addAction(view.getRemoveAction(), MenuBuilder.PRIORITY_LOW);
        menu.addSpacer(MenuBuilder.PRIORITY_LOW);
    }
}
