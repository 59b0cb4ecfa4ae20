package com.zendeno.frontend.d.display;

import com.zendeno.frontend.menu.Messages2;

/**
 * Kind of data a view filter matches; the label is the display text and the hint is shown in the
 * empty field.
 */
public enum ViewFilterType {

	PAYLOAD(Messages2.get("view.filter.type.payload"), Messages2.get("view.filter.type.hint.payload")),
	CLASSES(Messages2.get("view.filter.type.classes"), Messages2.get("view.filter.type.hint.classes"));

	private final String label;
	private final String hint;

	ViewFilterType(String label, String hint) {
		this.label = label;
		this.hint = hint;
	}

	public String getHint() {
		return hint;
	}

	@Override
	public String toString() {
		return label;
	}
}
