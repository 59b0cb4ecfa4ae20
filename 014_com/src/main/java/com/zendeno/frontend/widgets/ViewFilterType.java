/*
 * The two kinds of view filter: toString returns the short label, and getDescription the longer
 * title that ViewFilterPanel shows as hint text.
 */
package com.zendeno.frontend.widgets;

public enum ViewFilterType {
	PAYLOAD("Payload filter", "Payload View Filters"), CLASSES("Class filter", "Class View Filters"), ;
	private String description;
	private String label;

	private ViewFilterType(String label, String description) {
		this.label = label;
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return label;
	}
}
