/*
 * Provides the two ordering modes as keyed constants, each carrying a string code and a
 * human-readable label.
 */
package com.zendeno.frontend.chart.options;

import com.app.core.KeyedEnum;

public enum OrderMode implements KeyedEnum {

	ABSOLUTE("1", "Order by absolute values"),
	NORMAL("2", "Normal ordering");

	private String code;
	private String label;

	private OrderMode(String code, String label) {
		this.code = code;
		this.label = label;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public OrderMode[] listValues() {
		return values();
	}

	@Override
	public String toString() {
		return label;
	}

}
