/*
 * Backs the bookmark table with TimelineMarker rows, adding a time column and a bookmark column
 * after whatever columns the superclass defines. The time column is sortable and is marked as the
 * default sort column. The model's view is the BaseTablePanel passed to the constructor, and
 * getTablePanel and getView both return that panel.
 */
package com.zendeno.frontend.bookmarks.view;

import com.zendeno.core.model.TimelineMarker;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.bookmarks.view.column.BookmarkColumn;
import com.zendeno.frontend.bookmarks.view.column.TimeColumn;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.NestedTableHost;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;

import java.util.List;

public class BookmarkTableModel extends SortableTableModel2<TimelineMarker> {

    public BookmarkTableModel(BaseTablePanel<FrontendContext, TimelineMarker, BookmarkTableModel> view) {
        super(view);
    }

    @Override
    protected void createColumns(List<ColumnBase<TimelineMarker>> columns) {
        // The superclass columns are added first, then the time column, then the bookmark column.
        super.createColumns(columns);
        BaseTablePanel<FrontendContext, TimelineMarker, BookmarkTableModel> view = getTablePanel();
        columns.add(new TimeColumn(view).setSortable(true).setDefaultSortColumn(true));
        columns.add(new BookmarkColumn(view));
    }

    public BaseTablePanel<FrontendContext, TimelineMarker, BookmarkTableModel> getTablePanel() {
        // The cast relies on the constructor, which only accepts a BaseTablePanel with these type
        // arguments.
        return (BaseTablePanel<FrontendContext, TimelineMarker, BookmarkTableModel>) super.getView();
    }

    @Override
    public String getSortTitle() {
        return CommonMessages.getString("bookmarks.column");
    }

    /**
     * Returns the same panel as getTablePanel, typed as a NestedTableHost.
     */
    @Override
    public NestedTableHost getView() {
        return getTablePanel();
    }
}
