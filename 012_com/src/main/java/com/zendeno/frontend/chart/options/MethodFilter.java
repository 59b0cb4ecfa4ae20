/*
 * Holds the two method filter choices, each with a string code and a label that toString returns
 * for display.
 */
package com.zendeno.frontend.chart.options;

import com.app.core.KeyedEnum;

public enum MethodFilter implements KeyedEnum {

	/**
	 * DISPLAYED is declared first, so values() and listValues() return it at index 0.
	 */
	DISPLAYED("1", "Displayed methods only"), 
	ALL("2", "All methods");

	private String code;
	private String label;

	private MethodFilter(String code, String label) {
		this.code = code;
		this.label = label;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public MethodFilter[] listValues() {
		return values();
	}

	@Override
	public String toString() {
		return label;
	}

}
