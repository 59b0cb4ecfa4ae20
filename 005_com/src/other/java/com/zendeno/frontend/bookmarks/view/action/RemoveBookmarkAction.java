/*
 * A toolbar action carrying the shared remove label, tooltip, accelerator and icon. Performing it
 * calls removeSelectedBookmarks on the owning BookmarkView. The same instance serves the view's
 * button, context menu and key binding, and the view enables it whenever at least one row is
 * selected.
 */
package com.zendeno.frontend.bookmarks.view.action;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.actions.RemoveAction;
import com.zendeno.frontend.bookmarks.view.BookmarkView;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class RemoveBookmarkAction extends ToolbarAction {
    private BookmarkView view;

    public RemoveBookmarkAction(BookmarkView view) {
        this.view = view;
        setActionName(Messages2.getString("remove.action"));
        putValue(Action.SHORT_DESCRIPTION, Messages2.getString("remove.description"));
        putValue(Action.ACCELERATOR_KEY, RemoveAction.acceleratorKey);
        putValue(Action.SMALL_ICON, CommonIcons.removeIcon);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Confirmation and the deletion of every selected row both happen inside the view method.
        view.removeSelectedBookmarks();
    }
}
