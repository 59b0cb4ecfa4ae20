/*
 * Base for columns that show a time in seconds for a probed object. It keeps the frontend context
 * so that createDefaultRenderer can build a time renderer with millisecond resolution. Such
 * columns are unsortable, 200 wide by default, and of custom type.
 */
package com.zendeno.frontend.controlobjects.columns;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.DurationFormat;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.timeline.renderers.TimeRenderer;

public abstract class TimeColumn extends ObjectColumn
{
    private FrontendContext frontend;

    protected TimeColumn(String headerName, FrontendContext frontEnd)
    {
        super(headerName);
        frontend = frontEnd;
        initialize();
    }

    @Override
    protected SearchCellRenderer createDefaultRenderer()
    {
        return new TimeRenderer(frontend, true, false, true, false, DurationFormat.Resolution.MILLISECONDS);
    }

    @Override
    public boolean isSortable()
    {
        return false;
    }

    @Override
    public int getDefaultWidth()
    {
        return 200;
    }

    @Override
    public ColumnType getType()
    {
        return ColumnType.CUSTOM;
    }

    @Override
    protected int getDisplayPriority()
    {
        return 2;
    }
}
