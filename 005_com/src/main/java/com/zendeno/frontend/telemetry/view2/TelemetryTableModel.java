/*
 * Adapts one TelemetryItem to a row of the TelemetryColumn table. The NAME cell returns the item
 * itself so TelemetryNameRenderer can show its name and label, and rows are enabled only for chart
 * telemetries and telemetry lines.
 */
package com.zendeno.frontend.telemetry.view2;

import com.welneria.framework.gui.grid.table.EnumRow;
import com.zendeno.telemetry.ChartTelemetry;
import com.zendeno.telemetry.TelemetryItem;
import com.zendeno.telemetry.TelemetryLine;

public class TelemetryTableModel extends EnumRow<TelemetryColumn> {

    private TelemetryItem item;

    public TelemetryTableModel(TelemetryItem item) {
        this.item = item;
    }

    public TelemetryItem getItem() {
        return item;
    }

    @Override
    protected Object getCellValue(TelemetryColumn column) {
        switch (column) {
            case NAME:
                return item;
            default:
                // NAME is the enum's only constant, so this branch is not reached with the columns
                // as defined.
                throw new RuntimeException(column.name());
        }
    }

    @Override
    protected Class<TelemetryColumn> getEnumType() {
        return TelemetryColumn.class;
    }

    @Override
    public boolean isRowEnabled() {
        // Returns false for any other TelemetryItem subtype and for a null item.
        return item instanceof ChartTelemetry || item instanceof TelemetryLine;
    }
}
