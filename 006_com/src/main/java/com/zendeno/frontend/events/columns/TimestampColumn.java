/*
 * Base for time columns: 180 wide, CUSTOM cell type, 2 from getMaxRows, and a TimeValueRenderer
 * bound to the frontend frame at millisecond precision.
 */
package com.zendeno.frontend.events.columns;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.TimePrecision;
import com.zendeno.frontend.history.table.ColumnType;
import com.zendeno.frontend.i.a.renderer.TimeValueRenderer;

public abstract class TimestampColumn extends BaseColumn {
    private FrontendFrame source;

    /**
     * init runs only after source is stored, because createRenderer needs source to build its
     * renderer; shouldInit returning false goes with this explicit call.
     */
    protected TimestampColumn(String name, FrontendFrame source) {
        super(name);
        this.source = source;
        init();
    }

    @Override
    public int getDefaultWidth() {
        return 180;
    }

    @Override
    protected boolean shouldInit() {
        return false;
    }

    @Override
    protected ColumnType getCellType() {
        return ColumnType.CUSTOM;
    }

    @Override
    protected int getMaxRows() {
        return 2;
    }

    @Override
    protected HighlightTableCellRenderer createRenderer() {
        return new TimeValueRenderer(source, true, false, true, TimePrecision.MILLISECONDS);
    }
}
