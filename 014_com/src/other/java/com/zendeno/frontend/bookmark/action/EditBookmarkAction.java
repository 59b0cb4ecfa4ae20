/*
 * Toolbar action that edits the selected bookmark of a BookmarkView. It uses the framework's
 * shared edit key and edit icon.
 */
package com.zendeno.frontend.bookmark.action;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.list.action.EditAction;
import com.zendeno.frontend.bookmarks.BookmarkView;

import java.awt.event.ActionEvent;

public class EditBookmarkAction extends ToolbarAction {
    private BookmarkView bookmarkView;

    public EditBookmarkAction(BookmarkView bookmarkView) {
        this.bookmarkView = bookmarkView;
        putValue(NAME, "Edit");
        putValue(SHORT_DESCRIPTION, "Edit bookmark");
        putValue(ACCELERATOR_KEY, EditAction.editKey);
        putValue(SMALL_ICON, IconLoader.editIcon);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // All the work, including the case where nothing is selected, happens in
        // BookmarkView.editSelectedBookmark.
        bookmarkView.editSelectedBookmark();
    }
}
