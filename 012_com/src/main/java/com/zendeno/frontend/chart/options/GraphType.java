/*
 * Defines the chart drawing styles, each carrying a string code and a display label.
 */
package com.zendeno.frontend.chart.options;

import com.app.core.KeyedEnum;

public enum GraphType implements KeyedEnum {

	AREA("1", "Area Graph"), LINE("2", "Line Graph");

	private String code;
	private String label;

	private GraphType(String code, String label) {
		this.code = code;
		this.label = label;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public GraphType[] listValues() {
		return values();
	}

	@Override
	public String toString() {
		return label;
	}

}
