/*
 * Lists the session's bookmarks in a table limited to one contiguous selected interval and reports
 * the first and last selected rows back to its BookmarkRangeDialog as the ends of a range.
 * Selection changes switch the dialog's OK button, and refreshRange reloads the rows from the
 * session panel.
 */
package com.zendeno.frontend.bookmark.range;

import com.zendeno.core.model.TimelineMarker;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.bookmarks.view.BookmarkTableModel;
import com.zendeno.view.settings.ViewSettings;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class BookmarkRangeTable extends BaseTablePanel
{
    private BookmarkRangeDialog owner;

    public BookmarkRangeTable(BookmarkRangeDialog owner, FilterSectionPanel<FrontendContext> clientContext)
    {
        super(clientContext);
        this.owner = owner;
        finishInit();
    }

    @Override
    public ViewSettings getCurrentItem()
    {
        return null;
    }

    @Override
    protected void initTable()
    {
        super.initTable();
        // Single-interval mode means the first and last selected rows bound an unbroken run of
        // bookmarks.
        getTable().setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    }

    @Override
    protected void setupListeners()
    {
        super.setupListeners();
        JTable table = getTable();
        // a range needs at least two selected bookmarks
        table.getSelectionModel().addListSelectionListener(e -> owner.setOkEnabled(table.getSelectedRows().length > 1));
    }

    protected BookmarkTableModel createTableModel()
    {
        return new BookmarkTableModel(this);
    }

    public void refreshRange()
    {
        ((BookmarkTableModel) getTableModel()).setRanges(((FrontendContext) getContext()).getSessionPanel().getRanges());
        // OK is disabled after reloading; the selection listener enables it again once more than
        // one row is selected.
        owner.setOkEnabled(false);
        restoreSelection();
    }

    public TimelineMarker getFirstSelectedEntry()
    {
        // Needs at least one selected row; with none, index 0 throws
        // ArrayIndexOutOfBoundsException.
        return getTableModel().getRow(getTable().getSelectedRows()[0]);
    }

    public TimelineMarker getLastSelectedEntry()
    {
        int[] rows = getTable().getSelectedRows();
        // JTable returns selected rows in ascending order, so the last element is the bottom of
        // the interval; e.g. rows 2 to 5 give rows[3] = 5.
        return getTableModel().getRow(rows[rows.length - 1]);
    }

    @Override
    protected SortableTableModel2 createModel()
    {
        return createTableModel();
    }
}
