/*
 * Lists the two filter targets offered in the filter field's type menu; each carries a localized
 * label, used as its display text, and a hint shown as the field's hint text.
 */
package com.zendeno.frontend.d.display;

import com.zendeno.frontend.FrontendMessages;

public enum ViewFilterType {

	PAYLOAD(FrontendMessages.getMessage("view.filter.type.payload"), FrontendMessages.getMessage("view.filter.type.hint.payload")),
	CLASSES(FrontendMessages.getMessage("view.filter.type.classes"), FrontendMessages.getMessage("view.filter.type.hint.classes"));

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
