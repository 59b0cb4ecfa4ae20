/*
 * Toolbar action that asks the user for a start and an end bookmark and selects the matching range
 * of rows in the display's cell container. The dialog is built on first use from the display's
 * parent window and context, and later clicks reuse it. Bookmark times become row positions by
 * subtracting the container's offset.
 */
package com.zendeno.frontend.graph.actions;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.bookmarks.Bookmark;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.histogram.CellContainer;
import com.zendeno.frontend.histogram.Display;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.session.bookmarks.dialogs.range.BookmarkRangeDialog;

import java.awt.event.ActionEvent;

public class SelectBetweenBookmarksAction extends ToolbarAction {
    private static final ActionIcon bookmarksIcon = DialogUtil.loadIcon("bookmarks.svg");

    private Display<Frontend,?> model;
    /**
     * Null until the first click; after that the same dialog instance is reopened.
     */
    private BookmarkRangeDialog dialog;

    public SelectBetweenBookmarksAction(Display<Frontend, ?> model) {
        this.model = model;

        setActionName(HeapWalkerMessages.getString("select.between.bookmarks.action"));
        bookmarksIcon.applyTo(this);
        putValue(SHORT_DESCRIPTION, HeapWalkerMessages.getString("select.between.bookmarks.description"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (dialog == null) {
            dialog = new BookmarkRangeDialog(model.getParentWindow(), model.getContext());
        }
        dialog.open(true);
        // On cancel the current selection is left untouched.
        if (!dialog.isCanceled()) {
            Bookmark start = dialog.getStartBookmark();
            Bookmark end = dialog.getEndBookmark();

            ((CellContainer)model.getCellContainer()).selectRange(rowOffset(start), rowOffset(end));
        }
    }

    /**
     * Maps a bookmark time to a row position relative to the container: for example, time 1500
     * with offset 1000 gives row 500.
     */
    private int rowOffset(Bookmark bookmark) {
        return bookmark.getTime() - ((CellContainer)model.getCellContainer()).getOffset();
    }
}
