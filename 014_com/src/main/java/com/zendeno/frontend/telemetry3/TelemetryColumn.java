/*
 * Column set for the telemetry table, which has a single name column drawn by
 * TelemetryNameRenderer.
 */
package com.zendeno.frontend.telemetry3;

import com.welneria.framework.gui.table.columns.ColumnSpec;
import com.welneria.framework.gui.table.columns.ColumnType;

public enum TelemetryColumn implements ColumnType {
    /**
     * The cell value of this column is the ChartItem itself, which the renderer needs in order to
     * show both name and label.
     */
    NAME(new ColumnSpec().name("Name").renderer(TelemetryNameRenderer.class));

    private ColumnSpec definition;

    TelemetryColumn(ColumnSpec definition) {
        this.definition = definition;
    }

    @Override
    public ColumnSpec getDefinition() {
        return definition;
    }

    @Override
    public String toString() {
        return definition.getName();
    }
}
