/*
 * Base class for bookmark table columns. It keeps the table panel the column belongs to and gives
 * subclasses access to it. The panel is stored before `init` is called, so any subclass method
 * reached from `init` can already use `getModel`.
 */
package com.zendeno.frontend.toplevel.common.bookmarks.columns;

import com.zendeno.core.model.TimelineMarker;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.result.table.BaseTablePanel;
import com.zendeno.frontend.result.table.Column;
import com.zendeno.frontend.toplevel.common.bookmarks.BookmarksView;

public abstract class ObjectColumn extends Column<TimelineMarker> {

    private BaseTablePanel<FrontendFrame, TimelineMarker, BookmarksView> model;

    public ObjectColumn(String header, BaseTablePanel<FrontendFrame, TimelineMarker, BookmarksView> model) {
        super(header);
        this.model = model;
        init();
    }

    @Override
    protected boolean shouldInit() {
        // Returns false, while the constructor calls `init` itself once the model field is set.
        return false;
    }

    protected BaseTablePanel<FrontendFrame, TimelineMarker, BookmarksView> getModel() {
        return model;
    }
}
