/*
 * Defines a read-only monitor table column holding each event's time. The column returns the raw
 * long value so that sorting stays numeric, and a custom renderer formats the time in milliseconds
 * for display. It has a higher sort priority than the class and thread columns, which return -1.
 */
package com.zendeno.frontend.views.monitors.tables.columns;

import com.welneria.framework.gui.table.CellRenderer;
import com.zendeno.core.monitor.MonitorEvent;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.export.TimeFormatter;
import com.zendeno.frontend.grid.ColumnType;
import com.zendeno.frontend.dump.ui.SortHeaderRenderer;

public class TimeColumn extends BaseColumn {
    private FrontendSession session;

    public TimeColumn(FrontendSession session) {
        super(FrontendMessages.getMessage("time.column"));
        // Set before init(); createRenderer reads this field to build the renderer.
        this.session = session;
        this.init();
    }

    @Override
    protected boolean isEditable() {
        return false;
    }

    @Override
    public Long getValue(MonitorEvent val) {
        // Returned unformatted; the renderer below turns it into text.
        return val.getTime();
    }

    @Override
    public ColumnType getColumnType() {
        // CUSTOM means the cell's look comes from createRenderer, not a built-in renderer.
        return ColumnType.CUSTOM;
    }

    @Override
    protected CellRenderer createRenderer() {
        // Interprets the value in milliseconds; the boolean flags are passed through as given.
        return new SortHeaderRenderer(session, true, true, true, false, TimeFormatter.TimeUnit.MILLISECONDS);
    }

    @Override
    protected int getPreferredWidth() {
        return 150;
    }

    @Override
    protected int getSortPriority() {
        return 3;
    }
}
