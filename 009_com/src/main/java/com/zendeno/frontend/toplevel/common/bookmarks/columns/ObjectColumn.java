package com.zendeno.frontend.toplevel.common.bookmarks.columns;

import com.zendeno.core.model.TimelineMarker;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.result.table.BaseTablePanel;
import com.zendeno.frontend.result.table.Column;
import com.zendeno.frontend.toplevel.common.bookmarks.BookmarksView;

/**
 * Base for bookmark table columns that keeps the owning table panel so subclasses can reach its
 * frame and settings when building renderers.
 */
public abstract class ObjectColumn extends Column<TimelineMarker> {

    private BaseTablePanel<MainFrame, TimelineMarker, BookmarksView> model;

    public ObjectColumn(String header, BaseTablePanel<MainFrame, TimelineMarker, BookmarksView> model) {
        super(header);
        this.model = model;
        // Initialisation runs here, after the model field is set, because renderers built during
        // init read the model; shouldInit returns false so the superclass does not run it earlier.
        init();
    }

    @Override
    protected boolean shouldInit() {
        return false;
    }

    protected BaseTablePanel<MainFrame, TimelineMarker, BookmarksView> getModel() {
        return model;
    }
}
