/*
 * Toolbar action that opens the edit dialog of the bookmarks view it was created for. The
 * constructor sets the name from the framework messages, the tooltip text from the frontend
 * messages, the edit shortcut key and the edit icon. Performing the action, from a button or the
 * shortcut, only forwards to the view.
 */
package com.zendeno.frontend.bookmarks.actions;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.input.shortcuts.EditShortcut;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.toolbar.bookmarks.BookmarksView;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class EditBookmarkAction extends ToolbarAction {
    private BookmarksView view;

    public EditBookmarkAction(BookmarksView bookmarksView) {
        this.view = bookmarksView;

        putValue(Action.NAME, Messages.getMessage("edit.action"));
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("edit.bookmark.description"));
        putValue(Action.ACCELERATOR_KEY, EditShortcut.KEY_STROKE);
        putValue(Action.SMALL_ICON, Icons.EDIT);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // The view decides which bookmark the dialog edits.
        this.view.openEditDialog();
    }
}
