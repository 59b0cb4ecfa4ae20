/*
 * Named value whose description is the value's toString, with an optional icon.
 */
package com.zendeno.frontend.f.comparison;

import com.zendeno.frontend.export.SelectableItem;

import javax.swing.Icon;

public class ComparisonEntry extends SelectableItem {
	private Object value;

	public ComparisonEntry(String name, Object value) {
		this(name, value, null);
	}

	public ComparisonEntry(String name, Object value, Icon iconValue) {
		// The value must not be null, because toString is called on it here.
		super(name, value.toString(), iconValue);
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
