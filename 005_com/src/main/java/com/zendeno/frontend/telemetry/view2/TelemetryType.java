/*
 * The two kinds of telemetry line the panel can create, each with a type label and the label of
 * the menu action that adds one; both labels are looked up once, when the enum is initialized.
 */
package com.zendeno.frontend.telemetry.view2;

import com.zendeno.frontend.probeview.TelemetryMessages;

public enum TelemetryType {
	/**
	 * The panel builds its add-line menu from these constants in declaration order and names each
	 * item after the constant.
	 */
	MBEAN(TelemetryMessages.getString("mbean.telemetry.type"), TelemetryMessages.getString("add.mbean.telemetry.line.action")),
	SCRIPT(TelemetryMessages.getString("script.telemetry.type"), TelemetryMessages.getString("add.script.telemetry.line.action"));

	private final String typeLabel;
	private final String actionLabel;

	private TelemetryType(String typeLabel, String actionLabel) {
		this.typeLabel = typeLabel;
		this.actionLabel = actionLabel;
	}

	public String getActionLabel() {
		return actionLabel;
	}

	public String getTypeLabel() {
		return typeLabel;
	}
}
