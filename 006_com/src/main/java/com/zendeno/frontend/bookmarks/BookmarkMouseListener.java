/*
 * Opens the bookmark editor when a row of the bookmark table is double-clicked. It edits only when
 * the clicked row is also the table's selected row.
 */
package com.zendeno.frontend.bookmarks;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

class BookmarkMouseListener extends MouseAdapter
{

    BookmarkMouseListener(BookmarkView view, JTable table)
    {
        this.view = view;
        this.table = table;
    }

    @Override
    public void mouseClicked(MouseEvent evt)
    {
        if(evt.getClickCount() == 2)
        {
            int mouseRow = table.rowAtPoint(evt.getPoint());
            // rowAtPoint gives -1 below the last row, and getSelectedRow gives the lowest selected
            // index, so with rows 2 and 5 selected, double-clicking row 5 does nothing.
            if(mouseRow > -1 && mouseRow == table.getSelectedRow())
                view.editSelectedBookmark();
        }
    }

    final JTable table;
    final BookmarkView view;
}
