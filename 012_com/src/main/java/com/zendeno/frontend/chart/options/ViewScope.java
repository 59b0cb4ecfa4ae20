/*
 * Enumerates three view scope choices, each keyed by a string code and shown through its label.
 */
package com.zendeno.frontend.chart.options;

import com.app.core.KeyedEnum;

public enum ViewScope implements KeyedEnum {

	/**
	 * NONE uses code "1" here as in MarkerShape and TickMarks, so a code is distinct only within
	 * one enum.
	 */
	NONE("1", "None"), TIME_SCALE("2", "In time scale"), ENTIRE_VIEW("3", "In entire view");

	private String code;
	private String label;

	private ViewScope(String code, String label) {
		this.code = code;
		this.label = label;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public ViewScope[] listValues() {
		return values();
	}

	@Override
	public String toString() {
		return label;
	}

}
