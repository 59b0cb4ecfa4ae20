/*
 * Three window choices whose labels are looked up from Messages2 once, when the enum initializes,
 * and returned by toString for display.
 */
package com.welneria.framework.gui;

public enum WindowChoice {

	NEW_WINDOW(Messages2.getString("new.window.action")),
	THIS_WINDOW(Messages2.getString("use.this.window.action")),
	CANCEL(Messages2.getString("cancel.action"));
	
	private final String label;

	private WindowChoice(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
