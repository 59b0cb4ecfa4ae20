/*
 * Bookmark table inside the range dialog. It allows one contiguous block of rows, keeps the
 * dialog's OK button enabled only while at least two rows are selected, and returns the bookmarks
 * at the block's first and last selected rows.
 */
package com.zendeno.frontend.heap.bookmarks;

import com.zendeno.core.model.Bookmark;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.table.TableView;
import com.zendeno.frontend.bookmarks.BookmarkTableModel;
import com.zendeno.view.ViewSettingsBase;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class BookmarkTable
    extends TableView
{
    private BookmarkRangeDialog rangeDialog;

    public BookmarkTable(BookmarkRangeDialog rangeDialog, SectionPanel<SessionFrame> ownerModel)
    {
        super(ownerModel);
        this.rangeDialog = rangeDialog;
        initLayout();
    }


    @Override
    public ViewSettingsBase getSelectedObject()
    {
        return null;
    }


    @Override
    public String getDisplayName()
    {
        return "Bookmarks";
    }
    
    @Override
    protected void initTable()
    {
        super.initTable();
        // Single-interval mode makes the first and last selected rows the two ends of one unbroken
        // range.
        getTable().setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    }    

    @Override
    protected void initListeners()
    {
        super.initListeners();

        final JTable table = getTable();
        // A single row cannot form a range, so OK needs more than one selected row.
        table.getSelectionModel().addListSelectionListener(
            e -> rangeDialog.setOkEnabled(table.getSelectedRows().length > 1)
        );

    }

    @Override
    protected void refreshSelection()
    {
    }

    protected BookmarkTableModel createBookmarkModel()
    {
        return new BookmarkTableModel(this);
    }

    public void refreshBookmarks()
    {
        ((BookmarkTableModel)getDataModel()).setBookmarks(((SessionFrame)getFrame()).getMainPanel().getBookmarks());
        // OK is disabled before restoreSelection, so any selection restored afterwards re-enables
        // it through the listener.
        rangeDialog.setOkEnabled(false);
        restoreSelection();
    }

    public Bookmark getFirstSelectedObject() {
        // Assumes a selection exists; getSelectedRows returns rows in ascending order, so index 0
        // is the interval's start.
        return (Bookmark)((BookmarkTableModel)getDataModel()).getRowValue(getTable().getSelectedRows()[0]);
    }

    public Bookmark getLastSelectedObject()
    {
        int selectedRows[] = getTable().getSelectedRows();
        return (Bookmark)((BookmarkTableModel)getDataModel()).getRowValue(selectedRows[selectedRows.length - 1]);
    }

    @Override
    protected SortableTableModel createModel()
    {
        return createBookmarkModel();
    }
}
