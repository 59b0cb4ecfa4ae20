/*
 * Two dialog outcomes, Continue and Cancel; toString returns the display label and isContinue
 * tests for CONTINUE.
 */
package com.welneria.framework.gui;

public enum DialogChoice {
	CONTINUE("Continue"), CANCEL("Cancel");
	private String label;
	private DialogChoice(String label) {
		this.label = label;
	}
	
	public boolean isContinue() {
		return this == CONTINUE;
	}
	
	@Override public String toString() {
		return label;
	}
}
