/*
 * Bookmark table inside ChronoRangeDialog that lists the session's sorted bookmarks and reports
 * the first and last rows of a contiguous selection as the ends of a range.
 */
package com.zendeno.frontend.heapwalker.chrono;

import com.zendeno.session.view.ViewBase;
import com.zendeno.core.model.Bookmark;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.SectionContainer;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.history.table.TableMonitorPanel;
import com.zendeno.frontend.bookmarks.BookmarkTableModel;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class BookmarkTable extends TableMonitorPanel
{
  ChronoRangeDialog dialog;

  public BookmarkTable(ChronoRangeDialog chronoDialog, SectionContainer sectionContainer)
  {
    super(sectionContainer);
    dialog = chronoDialog;
  }

  @Override
  public ViewBase getActiveNode()
  {
    // No active node is tracked for this table.
    return null;
  }

  @Override
  protected String getSortLabel()
  {
    return "Bookmarks";
  }

  @Override
  protected void createCards()
  {
    super.createCards();
    // Single-interval selection makes the first and last selected rows the ends of one contiguous
    // span.
    getTable().setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
  }

  @Override
  protected void onLayoutDone()
  {
    super.onLayoutDone();
    JTable table = getTable();
    // The listener is attached after layout, when getTable returns the final table.
    table.getSelectionModel().addListSelectionListener(
            new BookmarkSelectionListener(this, table));
  }

  @Override
  protected void onActiveNodeChanged()
  {
  }

  protected BookmarkTableModel createModel4()
  {
    return new BookmarkTableModel(this);
  }

  public void reloadBookmarks()
  {
    ((BookmarkTableModel) getDataModel()).setRows(((FrontendFrame) getSession()).getSessionView().getSortedRecords());
    // The select button starts disabled after a reload and is enabled again only by a later
    // selection change.
    dialog.setSelectEnabled(false);
    reloadPreservingSelection();
  }

  public Bookmark getFirstSelectedBookmark()
  {
    // Needs at least one selected row, or indexing the empty array throws.
    return ((BookmarkTableModel) getDataModel()).getBookmark(getTable().getSelectedRows()[0]);
  }

  public Bookmark getLastSelectedBookmark()
  {
    int[] selectedRows = getTable().getSelectedRows();
    return ((BookmarkTableModel) getDataModel()).getBookmark(selectedRows[selectedRows.length - 1]);
  }

  @Override
  protected MonitorTableModel createModel()
  {
    return createModel4();
  }
}
