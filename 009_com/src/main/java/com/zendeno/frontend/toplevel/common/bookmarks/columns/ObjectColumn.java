package com.zendeno.frontend.toplevel.common.bookmarks.columns;

import com.zendeno.core.heap.ColoredLabel;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.result.table.BaseTablePanel;
import com.zendeno.frontend.result.table.Column;
import com.zendeno.frontend.toplevel.common.bookmarks.BookmarksView;

/**
 * Base for bookmark table columns that keeps the owning table panel so subclasses can reach its
 * frame and settings when building renderers.
 */
public abstract class ObjectColumn extends Column<ColoredLabel> {

    private BaseTablePanel<MainFrame, ColoredLabel, BookmarksView> model;

    public ObjectColumn(String header, BaseTablePanel<MainFrame, ColoredLabel, BookmarksView> model) {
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

    protected BaseTablePanel<MainFrame, ColoredLabel, BookmarksView> getModel() {
        return model;
    }
}
