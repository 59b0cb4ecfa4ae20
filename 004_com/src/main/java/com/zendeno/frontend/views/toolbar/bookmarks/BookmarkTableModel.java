/*
 * Table model for bookmarks whose rows are Bookmark objects, shown without filtering in a time
 * column and a bookmark column.
 */
package com.zendeno.frontend.views.toolbar.bookmarks;

import com.zendeno.core.events.Bookmark;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.table.ListTableModel;
import com.zendeno.frontend.display.base.table.TableView;
import com.zendeno.frontend.bookmarks.columns.BookmarkColumn;
import com.zendeno.frontend.bookmarks.columns.TimeColumn;

import java.util.ArrayList;
import java.util.List;

public class BookmarkTableModel extends ListTableModel
{
  public BookmarkTableModel(TableView owner)
  {
    super(owner);
  }

  protected Bookmark toRecord(Object model)
  {
    return (Bookmark)model;
  }

  @Override
  protected void addColumns(List columns)
  {
    super.addColumns(columns);

    TableView session = this.getView();

    // The time column is sortable and marked as the default sort column; the bookmark column keeps
    // its defaults.
    columns.add(new TimeColumn(session).setSortable(true).setDefaultSortColumn(true));
    columns.add(new BookmarkColumn(session));
  }

  @Override
  public TableView<MainWindow, BookmarkTableModel> getView()
  {
    return super.getView();
  }

  @Override
  protected ArrayList filterRows(ArrayList roots)
  {
    // Every row passes; no filtering is applied.
    return roots;
  }

  @Override
  protected Object convertRow(Object row)
  {
    // Each row is cast to Bookmark, so a row of another type raises ClassCastException.
    return this.toRecord(row);
  }
}
