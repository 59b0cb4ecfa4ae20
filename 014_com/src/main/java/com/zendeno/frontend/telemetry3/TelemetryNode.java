/*
 * Table row that wraps one ChartItem and serves it as the value of the NAME column, where
 * TelemetryNameRenderer draws it.
 */
package com.zendeno.frontend.telemetry3;

import com.welneria.framework.gui.table.columns.EnumRowNode;
import com.zendeno.settings.telemetry.ChartItem;

public class TelemetryNode extends EnumRowNode<TelemetryColumn> {
    private ChartItem line;

    public TelemetryNode(ChartItem line) {
        this.line = line;
    }

    public ChartItem getLine() {
        return line;
    }

    @Override
    protected Object getColumnValue(TelemetryColumn column) {
        switch (column) {
            case NAME:
                // The item itself is returned, not its name, so the renderer can read both name
                // and label.
                return line;
        }
        // Reached only for a column not handled in the switch; the exception carries the column's
        // name.
        throw new RuntimeException(column.name());
    }

    @Override
    protected Class<TelemetryColumn> getColumnEnum() {
        return TelemetryColumn.class;
    }
}
