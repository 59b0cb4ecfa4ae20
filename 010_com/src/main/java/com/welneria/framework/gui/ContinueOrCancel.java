package com.welneria.framework.gui;

/**
 * Generic enum for dialogs with two options: 'Continue' and 'Cancel'
 */
public enum ContinueOrCancel {
	/**
	 * Labels are resolved once, when the enum initializes, so later message changes don't reach
	 * them.
	 */
	CONTINUE(Messages.getString("continue.action")),
	CANCEL(Messages.getString("cancel.action"));

	private final String label;

	private ContinueOrCancel(String label) {
		this.label = label;
	}

	public boolean isContinue() {
		return this == CONTINUE;
	}

	public String toString() {
		return label;
	}
}
