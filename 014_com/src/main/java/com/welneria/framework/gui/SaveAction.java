package com.welneria.framework.gui;

/**
 * Choices for saving: save, discard or cancel.
 */
public enum SaveAction {
	SAVE("Save"),
	DISCARD("Discard"),
	CANCEL("Cancel");
	
	private String label;
	
	private SaveAction(String label) {
		this.label = label;
	}
	
	public boolean isSave() {
		return this == SAVE;
	}
	
	/**
	 * Returns the display label, so enum names are not usable through toString.
	 */
	public String toString() {
		return label;
	}
}
