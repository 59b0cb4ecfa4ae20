/*
 * Enumerates three marker shape choices, each tied to a string code from "1" to "3" and a display
 * label.
 */
package com.zendeno.frontend.chart.options;

import com.app.core.KeyedEnum;

public enum MarkerShape implements KeyedEnum {

	NONE("1", "None"), RECT("2", "Hollow rectangle"), CIRCLE("3", "Filled Circle");

	private String code;
	private String label;

	private MarkerShape(String code, String label) {
		this.code = code;
		this.label = label;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public MarkerShape[] listValues() {
		return values();
	}

	@Override
	public String toString() {
		return label;
	}

}
