/*
 * Toolbar action that removes the selection of the bookmarks view it was created for. Its name and
 * tooltip text come from the shared framework messages, and it uses the remove shortcut key and
 * icon. Performing it only calls deleteSelected on the view.
 */
package com.zendeno.frontend.bookmarks.actions;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.input.shortcuts.RemoveShortcut;
import com.zendeno.frontend.views.toolbar.bookmarks.BookmarksView;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class RemoveBookmarkAction extends ToolbarAction {
    private BookmarksView view;

    public RemoveBookmarkAction(BookmarksView bookmarksView) {
        this.view = bookmarksView;

        putValue(Action.NAME, Messages.getMessage("remove.action"));
        putValue(Action.SHORT_DESCRIPTION, Messages.getMessage("remove.description"));
        putValue(Action.ACCELERATOR_KEY, RemoveShortcut.KEY_STROKE);
        putValue(Action.SMALL_ICON, Icons.REMOVE);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // The view decides what counts as selected and what happens when nothing is selected.
        this.view.deleteSelected();
    }
}
