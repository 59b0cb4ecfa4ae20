/*
 * Modes of the selection dialog; each label is the OK button's text.
 */
package com.welneria.framework.selection;

public enum DialogAction {
    SHOW("OK"),
    OPEN("Open"),
    SAVE("Save");

    private String label;

	private DialogAction(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
