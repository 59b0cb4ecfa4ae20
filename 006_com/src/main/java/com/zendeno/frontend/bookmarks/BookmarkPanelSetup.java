package com.zendeno.frontend.bookmarks;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.history.table.BaseTableView;

/**
 * Popup menu for the bookmark table; adds the edit and remove actions of the owning view ahead of
 * the inherited entries.
 */
public class BookmarkPanelSetup extends BaseTableView {

    private BookmarkView view;

    public BookmarkPanelSetup(BookmarkView panel)
    {
        super(panel);
        // Assigned after super so populate can reach the view's actions through initialize, which
        // runs next.
        view = panel;
        initialize();
    }

    @Override
    protected void populate(MenuBuilder menuBuilder)
    {
        super.populate(menuBuilder);
        // The remove action is what storeSettings returns on the view.
        menuBuilder.addAction(view.getEditAction(), MenuBuilder.PRIORITY_HIGH);
        menuBuilder.addAction(view.storeSettings(), MenuBuilder.PRIORITY_HIGH);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_HIGH);
    }
}
