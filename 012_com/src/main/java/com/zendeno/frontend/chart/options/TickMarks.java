/*
 * Lists three tick mark placements (none, major only, or major and minor), each with a string code
 * and a display label.
 */
package com.zendeno.frontend.chart.options;

import com.app.core.KeyedEnum;

public enum TickMarks implements KeyedEnum {

	NONE("1", "None"), 
	MAJOR("2", "At major ticks"), 
	MAJOR_AND_MINOR("3", "At major and minor ticks");

	private String code;
	private String label;

	private TickMarks(String code, String label) {
		this.code = code;
		this.label = label;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public TickMarks[] listValues() {
		return values();
	}

	@Override
	public String toString() {
		return label;
	}

}
