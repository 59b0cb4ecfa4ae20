/*
 * Column showing each item's JFR start time as a long read through the view, drawn by a
 * TimeRenderer at millisecond resolution. It sorts ascending by default, has the fixed id
 * "startTime" and a default width of 200.
 */
package com.zendeno.frontend.columns;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.d.b.grid.SortDirection;
import com.zendeno.frontend.d.display.DurationFormat;
import com.zendeno.frontend.eventcalc.EventsView;
import com.zendeno.frontend.timeline.renderers.TimeRenderer;

import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.flightrecorder.JfrAttributes;

public class StartTimeColumn extends BaseColumn {

    public StartTimeColumn(EventsView context) {
        super(FrontendMessages.getMessage("start.time.column"), context);
    }

    public Object getStartTime(IItem item) {
        // The long comes from the view using the START_TIME accessor for this item's type; it is
        // boxed from a primitive, so this method never returns null.
        return getLongValue(item, JfrAttributes.START_TIME);
    }

    @Override
    public ColumnType getColumnType() {
        return ColumnType.CUSTOM;
    }

    @Override
    protected SearchCellRenderer createRenderer() {
        // getView supplies the FrontendContext that the renderer is built with.
        return new TimeRenderer(getView(), true, false, true, true, DurationFormat.Resolution.MILLISECONDS);
    }

    @Override
    public SortDirection getSortOrder() {
        return SortDirection.ASCENDING;
    }

    @Override
    protected int getDefaultWidth() {
        return 200;
    }

    @Override
    public String getColumnId() {
        return "startTime";
    }

    @Override
    public Object getValue(Object value) {
        return getStartTime((IItem) value);
    }
}
