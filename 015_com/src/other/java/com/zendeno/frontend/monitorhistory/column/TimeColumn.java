/*
 * Read-only time column that holds the event's raw time value. It filters through a
 * TimeInputEditor with millisecond precision, and the table model makes it the default ascending
 * sort.
 */
package com.zendeno.frontend.monitorhistory.column;

import com.welneria.framework.gui.filter.FilterEditor;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.export.TimePrecision;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.views.common.editors.TimeInputEditor;

public class TimeColumn extends MonitorHistoryColumn {
    private FrontendContext model;

    public TimeColumn(FrontendContext model) {
        super("Time");
        this.model = model;
        // initialize runs after the context is stored.
        this.initialize();
    }

    @Override
    protected boolean isEditable() {
        return false;
    }

    @Override
    public Long getValue(ProfileEvent event) {
        return event.getTime();
    }

    @Override
    protected ColumnType getColumnType() {
        return ColumnType.CUSTOM;
    }

    @Override
    protected FilterEditor createFilterEditor() {
        // The editor gets the frontend context, three true flags and millisecond precision.
        return new TimeInputEditor(this.model, true, true, true, TimePrecision.MILLISECONDS);
    }

    @Override
    protected int getPreferredWidth() {
        return 150;
    }

    @Override
    protected int getPriority() {
        // Priority 3 is the highest value among these monitor history columns.
        return 3;
    }
}
