/*
 * Builds the bookmark table's context menu: after the inherited entries it appends the view's edit
 * action and the action from showExportDialog, which BookmarkView returns as its delete action,
 * then a separator.
 */
package com.zendeno.frontend.bookmarks;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.table.ContextMenuBuilder;

public class BookmarkActionsLayout extends ContextMenuBuilder {

    private BookmarkView view;

    public BookmarkActionsLayout(BookmarkView view) {
        super(view);
        this.view = view;
        initialize();
    }

    @Override
    protected void populate(MenuBuilder menu) {
        super.populate(menu);
        menu.add(view.getEditAction(), MenuBuilder.PRIORITY_NORMAL);
        menu.add(view.showExportDialog(), MenuBuilder.PRIORITY_NORMAL);
        menu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }
}
