/*
 * Column set for the telemetry table, with one NAME column that draws its cells with
 * TelemetryNameRenderer. toString gives the column's display name.
 */
package com.zendeno.frontend.telemetry2;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.tables.columns.ColumnDefinition;
import com.welneria.framework.gui.tables.columns.ColumnType;

public enum TelemetryColumn implements ColumnType {

	/**
	 * The header text is looked up once, when the enum is initialised.
	 */
	NAME(new ColumnDefinition().withName(Messages.getString("name.column")).withRenderer(TelemetryNameRenderer.class))

	;

	private ColumnDefinition definition;

	private TelemetryColumn(ColumnDefinition definition) {
		this.definition = definition;
	}

	@Override
	public ColumnDefinition getDefinition() {
		return definition;
	}

	@Override
	public String toString() {
		return definition.getName();
	}

}
