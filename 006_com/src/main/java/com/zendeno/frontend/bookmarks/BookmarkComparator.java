/*
 * Orders bookmark rows for the table by the sort column its owning model reports. The column and
 * direction are read on every compare, so a changed sort takes effect without a new comparator.
 */
package com.zendeno.frontend.bookmarks;

import com.zendeno.core.model.Bookmark;

import java.util.Comparator;

class BookmarkComparator
    implements Comparator
{

    BookmarkComparator(BookmarkTableModel model)
    {
        owner = model;
    }

    @Override
    public int compare(Object obj1, Object obj2)
    {
        Bookmark bookmark1 = (Bookmark)obj1;
        Bookmark bookmark2 = (Bookmark)obj2;
        int cmp = 0;
        int column = owner.getSortColumn();
        // Columns other than 0 and 1 leave cmp at 0, so rows sort only by the newest-first
        // tie-break below.
        switch(column)
        {
        case 0:
            cmp = compareInts(bookmark1.getTimestamp(), bookmark2.getTimestamp());
            break;

        case 1:
            cmp = bookmark1.getLabel().compareTo(bookmark2.getLabel());
            break;
        }
        // ties on other columns fall back to newest first, independent of sort direction
        if(column != 0 && cmp == 0)
            return -1 * compareInts(bookmark1.getTimestamp(), bookmark2.getTimestamp());
        // Direction flips only the primary result: labels "A" against "B" give -1 ascending and 1
        // descending.
        return cmp * (owner.isSortDescending() ? -1 : 1);
    }

    /**
     * Returns -1, 0 or 1 by comparing rather than subtracting, so timestamps far apart or of
     * opposite sign cannot overflow.
     */
    private int compareInts(int obj1, int obj2)
    {
        if(obj1 < obj2)
            return -1;
        return obj1 <= obj2 ? 0 : 1;
    }

    final BookmarkTableModel owner;
}
