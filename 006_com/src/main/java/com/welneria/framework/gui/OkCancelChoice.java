/*
 * Two-value answer for OK/Cancel prompts; toString gives the label.
 */
package com.welneria.framework.gui;

public enum OkCancelChoice {
	OK("OK"),
	CANCEL("Cancel");
	private String label;

	private OkCancelChoice(String l) {
		label = l;
	}

	public boolean isOk() {
		return (this == OK);
	}

	public String toString() {
		return label;
	}
}
