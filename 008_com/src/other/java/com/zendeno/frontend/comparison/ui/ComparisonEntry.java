/*
 * Export property that keeps the raw value beside its text form, so key lookups return the
 * original object while display uses the string.
 */
package com.zendeno.frontend.comparison.ui;

import com.zendeno.frontend.window.view.ExportProperty;

import javax.swing.Icon;

/**
 * A single entry in a snapshot comparison.
 */
public class ComparisonEntry extends ExportProperty {
	private Object value;

	public ComparisonEntry(String name, Object value) {
		this(name, value, null);
	}

	public ComparisonEntry(String name, Object value, Icon icon) {
		// The value must be non-null because its toString supplies the displayed text.
		super(name, value.toString(), icon);
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
