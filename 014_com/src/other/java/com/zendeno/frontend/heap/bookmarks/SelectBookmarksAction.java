/*
 * Toolbar action that lets the user pick two bookmarks in a dialog and then selects the matching
 * span in the chrono walker's instance count panel.
 */
package com.zendeno.frontend.heap.bookmarks;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.model.Bookmark;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.views.heapwalker.HeapWalker;
import com.zendeno.frontend.views4.ChronoView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class SelectBookmarksAction
    extends ToolbarAction
{
    private static final Icon bookmarkIcon = IconLoader.loadImage("bookmarks_16.png");
    private BookmarkRangeDialog bookmarkDialog;
    private ChronoView.ChronoWalker owner;

    public SelectBookmarksAction(ChronoView.ChronoWalker chronoWalker)
    {
        this.owner = chronoWalker;

        putValue(Action.NAME, "Select between bookmarks");
        putValue(Action.SHORT_DESCRIPTION, "Select all objects allocated between two bookmarks");
        putValue(Action.SMALL_ICON, bookmarkIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        // The dialog is created on first use and reused, so later invocations show the same dialog
        // instance.
        if (bookmarkDialog == null)
        {
            HeapWalker heapWalker = owner.getOwner().getOwner().getHeapWalker();
            bookmarkDialog = new BookmarkRangeDialog((SessionFrame)heapWalker.getFrame(),
                                                     heapWalker.getOwnerModel());
        }
        bookmarkDialog.setVisible2(true);
        // The range is read only once setVisible2 has returned and the dialog is no longer
        // showing.
        if (!bookmarkDialog.isShowing())
        {
            Bookmark fromBm = bookmarkDialog.getRangeStart();
            Bookmark toBm = bookmarkDialog.getRangeEnd();
            ((InstanceCountPanel)owner.getCountPanel()).selectRange(toOffsetIndex(fromBm),
                                                                    toOffsetIndex(toBm));
        }
    }

    private int toOffsetIndex(Bookmark bookmark)
    {
        // Converts a bookmark time to a chart position relative to the panel's offset: timestamp
        // 120 with offset 30 gives 90.
        return bookmark.getTimestamp() - ((InstanceCountPanel)owner.getCountPanel()).getOffset();
    }
}
