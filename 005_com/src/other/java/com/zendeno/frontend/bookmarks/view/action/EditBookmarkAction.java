/*
 * A toolbar action carrying the edit label, a bookmark-specific tooltip, the shared edit
 * accelerator and the edit icon. Performing it calls editSelectedBookmark on the owning
 * BookmarkView. The same instance is used for the view's button, context menu and key binding, and
 * the view enables it only when exactly one row is selected.
 */
package com.zendeno.frontend.bookmarks.view.action;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.actions.EditAction;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.bookmarks.view.BookmarkView;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class EditBookmarkAction extends ToolbarAction {
    private BookmarkView view;

    public EditBookmarkAction(BookmarkView view) {
        this.view = view;
        setActionName(Messages2.getString("edit.action"));
        putValue(Action.SHORT_DESCRIPTION, CommonMessages.getString("edit.bookmark.description"));
        putValue(Action.ACCELERATOR_KEY, EditAction.acceleratorKey);
        putValue(Action.SMALL_ICON, CommonIcons.editIcon);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Works on the view's current selection and ignores the event itself.
        view.editSelectedBookmark();
    }
}
