/*
 * Lists identifier kinds, each with a display label and a searchable flag.
 */
package com.welneria.codeeditor.analysis;

import com.welneria.codeeditor.EditorMessages;

public enum IdentifierKind {

	LOCAL_VARIABLE(EditorMessages.getString("local.variable.name"), true),
	PARAMETER(EditorMessages.getString("parameter.name"), true),
	/**
	 * OTHER has an empty label and is the only kind that is not searchable.
	 */
	OTHER("", false),

	;

	private final String label;
	private final boolean searchable;

	IdentifierKind(String label, boolean searchable) {
		this.label = label;
		this.searchable = searchable;
	}

	public boolean isSearchable() {
		return searchable;
	}

	public String getLabel() {
		return label;
	}

}
