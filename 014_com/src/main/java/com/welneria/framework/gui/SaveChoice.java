/*
 * Two save outcomes, save or discard, whose toString returns a fixed label.
 */
package com.welneria.framework.gui;

public enum SaveChoice {
	SAVE("Save"),
	DISCARD("Discard");
	
	private String label;
	
	private SaveChoice(String label) {
		this.label = label;
	}
	
	public boolean isSave() {
		return this == SAVE;
	}
	
	public String toString() {
		return label;
	}
}
