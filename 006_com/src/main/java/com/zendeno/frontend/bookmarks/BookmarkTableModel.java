/*
 * Supplies the two-column bookmark table, time and label, on top of MonitorTableModel. Each row is
 * a Bookmark; sorting uses BookmarkComparator, which reads this model's sort column and direction,
 * and text matching searches the label. quickSearch stores the search text, and getValueAt passes
 * it to the shared bookmark renderer only for the selected row. The time column yields a long
 * built from the bookmark timestamp, which the time renderer draws at millisecond precision.
 */
package com.zendeno.frontend.bookmarks;

import com.welneria.framework.gui.quicksearch.QuickSearchMode;
import com.welneria.framework.gui.quicksearch.SearchMatcher;
import com.zendeno.core.model.Bookmark;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.TimePrecision;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.history.table.TableMonitorPanel;
import com.zendeno.frontend.i.a.renderer.TimeValueRenderer;

import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.table.TableCellRenderer;

public class BookmarkTableModel extends MonitorTableModel {

    private static final int COLUMN_COUNT = 2;
    private static final int TIME_COLUMN = 0;
    private static final int BOOKMARK_COLUMN = 1;
    private static final int TIME_COLUMN_WIDTH = 300;
    private static final int BOOKMARK_COLUMN_WIDTH = 600;
    private static final int DEFAULT_COLUMN_WIDTH = 70;
    private TimeValueRenderer timeRenderer;
    private BookmarkRowRenderer bookmarkRenderer;
    /** Text of the last quick search; the renderer highlights it in the matched (selected) row. */
    private String highlight;

    public BookmarkTableModel(TableMonitorPanel panel)
    {
        super(panel);
        // The panel's session must be a FrontendFrame, or this cast throws.
        timeRenderer = new TimeValueRenderer(((FrontendFrame)panel.getSession()), true, true, true, TimePrecision.MILLISECONDS);
        bookmarkRenderer = new BookmarkRowRenderer();
    }

    @Override
    protected int getDefaultSortColumn()
    {
        return TIME_COLUMN;
    }

    @Override
    protected int getColumnWidth(int column)
    {
        switch(column)
        {
            case TIME_COLUMN:
                return TIME_COLUMN_WIDTH;

            case BOOKMARK_COLUMN:
                return BOOKMARK_COLUMN_WIDTH;
        }
        // Only columns 0 and 1 exist; any other index is a caller error and throws.
        throw new IllegalArgumentException("column " + column);
    }

    @Override
    protected int getColumnMinWidth(int column)
    {
        switch(column)
        {
            case TIME_COLUMN:
            default:
                // Every column, time or not, gets the same minimum of 70.
                return DEFAULT_COLUMN_WIDTH;
        }
    }

    @Override
    protected int getColumnMaxWidth(int column)
    {
        switch(column)
        {
            default:
                // The bookmark column and any other non-time column return -1, while the time
                // column falls through to a maximum of 1000.
                return -1;

            case TIME_COLUMN:
                break;
        }
        return 1000;
    }

    @Override
    protected TableCellRenderer getColumnRenderer(int column)
    {
        switch(column)
        {
            case TIME_COLUMN:
                return timeRenderer;

            case BOOKMARK_COLUMN:
                return bookmarkRenderer;
        }
        throw new IllegalArgumentException("column " + column);
    }

    @Override
    public int getColumnCount()
    {
        return COLUMN_COUNT;
    }

    /**
     * Remembers the search text, so getValueAt can hand it to the renderer for the matched row.
     */
    @Override
    public int quickSearch(String text, QuickSearchMode searchMode)
    {
        highlight = text;
        return super.quickSearch(text, searchMode);
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        // Rows past the end return null instead of failing, since the rows can be replaced between
        // calls.
        if(row >= getRowCount())
            return null;
        // only the highlighted row passes its highlight state to the renderer
        if(row == selectedRow)
            bookmarkRenderer.setSearchText(highlight);
        else
            bookmarkRenderer.setSearchText(null);
        Bookmark bookmark = getBookmark(row);
        switch(column)
        {
            case TIME_COLUMN:
                // Widened to long before multiplying, so a large int timestamp cannot overflow:
                // 1234 becomes 12,340,000.
                return Long.valueOf((long)bookmark.getTimestamp() * 10000L);

            case BOOKMARK_COLUMN:
                return bookmark;
        }
        throw new IllegalArgumentException("column " + column);
    }

    @Override
    public String getColumnName(int column)
    {
        switch(column)
        {
            case TIME_COLUMN:
                return "Time";

            case BOOKMARK_COLUMN:
                return "Bookmark";
        }
        throw new IllegalArgumentException("column " + column);
    }

    public Bookmark getBookmark(int row)
    {
        return (Bookmark)getRow(row);
    }

    @Override
    protected ArrayList filterRows(ArrayList rows)
    {
        // Every row is kept; bookmarks are narrowed only by quick-search matching.
        return rows;
    }

    @Override
    protected Comparator createComparator()
    {
        return new BookmarkComparator(this);
    }

    @Override
    protected boolean matchesText(Object row, String filter)
    {
        // Matches only against the label, so searching for a time finds nothing.
        return SearchMatcher.matches(((Bookmark)row).getLabel(), filter, false);
    }

}
