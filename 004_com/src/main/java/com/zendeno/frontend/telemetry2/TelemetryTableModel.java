/*
 * Table row for one TelemetryEntry, keyed by TelemetryColumn; the NAME cell holds the entry
 * itself, so TelemetryNameRenderer can read both its name and its kind.
 */
package com.zendeno.frontend.telemetry2;

import com.welneria.framework.gui.tables.columns.EnumRow;
import com.zendeno.backend.telemetry.TelemetryEntry;

public class TelemetryTableModel extends EnumRow<TelemetryColumn> {

	private TelemetryEntry telemetry;

	public TelemetryTableModel(TelemetryEntry telemetry) {
		this.telemetry = telemetry;
	}

	public TelemetryEntry getTelemetry() {
		return telemetry;
	}

	@Override
	protected Object getValue(TelemetryColumn column) {
		switch (column) {
		case NAME:
			return telemetry;
		}
		// Reached only by a column without a case above; the exception message is the column's
		// enum name.
		throw new RuntimeException(column.name());
	}

	@Override
	protected Class<TelemetryColumn> getColumnType() {
		return TelemetryColumn.class;
	}

}
