/*
 * Toolbar action that deletes the selected bookmarks of a BookmarkView. It uses the framework's
 * shared remove key and remove icon.
 */
package com.zendeno.frontend.bookmark.action;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.list.action.RemoveAction;
import com.zendeno.frontend.bookmarks.BookmarkView;

import java.awt.event.ActionEvent;

public class RemoveBookmarkAction extends ToolbarAction {
    private BookmarkView bookmarkView;

    public RemoveBookmarkAction(BookmarkView bookmarkView) {
        this.bookmarkView = bookmarkView;
        putValue(NAME, "Remove");
        putValue(SHORT_DESCRIPTION, "Remove selection");
        putValue(ACCELERATOR_KEY, RemoveAction.removeKey);
        putValue(SMALL_ICON, IconLoader.removeIcon);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Deletion and the handling of an empty selection both happen in
        // BookmarkView.deleteSelectedBookmarks.
        bookmarkView.deleteSelectedBookmarks();
    }
}
