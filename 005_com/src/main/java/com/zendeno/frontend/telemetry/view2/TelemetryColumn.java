/*
 * Defines the single NAME column of the telemetry table: editable, titled from the messages bundle
 * and drawn by TelemetryNameRenderer.
 */
package com.zendeno.frontend.telemetry.view2;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.grid.table.ColumnConfig;
import com.welneria.framework.gui.grid.table.ColumnDef;

public enum TelemetryColumn implements ColumnDef {

    NAME(new ColumnConfig().setTitle(Messages.getString("name.column")).setRenderer(TelemetryNameRenderer.class).setEditable(true));

    private final ColumnConfig config;

    private TelemetryColumn(ColumnConfig config) {
        this.config = config;
    }

    @Override
    public ColumnConfig getConfig() {
        return config;
    }

    @Override
    public String toString() {
        // Returns the column title, so the enum prints as its visible heading.
        return config.getTitle();
    }
}
