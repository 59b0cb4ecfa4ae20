/*
 * Base for bookmark table columns over TimelineMarker rows: it keeps the table panel passed at
 * construction, which subclasses reach through getProvider, and it reports every such column as
 * not sortable.
 */
package com.zendeno.frontend.bookmarks.view.column;

import com.zendeno.core.model.TimelineMarker;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.bookmarks.view.BookmarkTableModel;

public abstract class AbstractColumn extends ColumnBase<TimelineMarker> {
	private BaseTablePanel<FrontendContext, TimelineMarker, BookmarkTableModel> provider;


    public AbstractColumn(String title, BaseTablePanel<FrontendContext, TimelineMarker, BookmarkTableModel> grid) {
        super(title);
        provider = grid;
        // Runs initialize() only after the provider field is set.
        initialize();
    }


    @Override
    public boolean isSortable() {
        return false;
    }


    protected BaseTablePanel<FrontendContext, TimelineMarker, BookmarkTableModel> getProvider() {
        return provider;
    }
}
