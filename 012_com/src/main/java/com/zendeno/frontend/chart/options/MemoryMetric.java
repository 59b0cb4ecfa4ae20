/*
 * Offers the two memory measures, instance count and shallow size, as keyed constants with string
 * codes and display labels.
 */
package com.zendeno.frontend.chart.options;

import com.app.core.KeyedEnum;

public enum MemoryMetric implements KeyedEnum {

	COUNT("1", "Instance count"), SIZE("2", "Shallow size");

	private String code;
	private String label;

	private MemoryMetric(String code, String label) {
		this.code = code;
		this.label = label;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public MemoryMetric[] listValues() {
		return values();
	}

	@Override
	public String toString() {
		return label;
	}

}
