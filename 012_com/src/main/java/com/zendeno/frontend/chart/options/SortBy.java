/*
 * Defines whether sorting uses values or percentages, each option having a string code and a
 * display label.
 */
package com.zendeno.frontend.chart.options;

import com.app.core.KeyedEnum;

public enum SortBy implements KeyedEnum {

	VALUES("1", "Sort by values"), PERCENTAGES("2", "Sort by percentages");

	private String code;
	private String label;

	private SortBy(String code, String label) {
		this.code = code;
		this.label = label;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public SortBy[] listValues() {
		return values();
	}

	@Override
	public String toString() {
		return label;
	}

}
