package com.welneria.framework.gui;

/**
 * Choice between saving or discarding pending modifications.
 */
public enum SaveOrDiscard {
	/**
	 * toString returns the label, so combo boxes and lists show these words.
	 */
	SAVE("Save"), DISCARD("Discard");
	private String label;
	SaveOrDiscard(String lbl) { label = lbl; }
	public boolean isSave() { return this == SAVE; }
	public String toString() { return label; }
}
