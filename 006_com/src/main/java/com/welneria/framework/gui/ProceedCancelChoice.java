/*
 * Two-value answer for Proceed/Cancel prompts; toString gives the label shown to the user.
 */
package com.welneria.framework.gui;

public enum ProceedCancelChoice {
	PROCEED("Proceed"),
	CANCEL("Cancel");
	private String label;

	private ProceedCancelChoice(String l) {
		label = l;
	}

	public boolean isProceed() {
		return (this == PROCEED);
	}

	public String toString() {
		return label;
	}
}
