/*
 * Refreshes the bookmark view's selection-dependent state whenever the table selection changes to
 * a selected row.
 */
package com.zendeno.frontend.bookmarks;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class BookmarkSelectionListener
    implements ListSelectionListener
{

    BookmarkSelectionListener(BookmarkView view, JTable table)
    {
        this.view = view;
        this.table = table;
    }

    @Override
    public void valueChanged(ListSelectionEvent evt)
    {
        // With no selected row (-1) it does nothing, so this listener only ever passes true to
        // onSelectionLost.
        if(table.getSelectedRow() > -1)
            view.onSelectionLost(true);
    }

    final JTable table;
    final BookmarkView view;
}
