/*
 * Two dialog outcomes whose toString returns a localized label, looked up once when the enum is
 * initialised.
 */
package com.welneria.framework.gui;

public enum DialogChoice {
	CONTINUE(Messages2.getString("continue.action")),  //$NON-NLS-1$
	CANCEL(Messages2.getString("cancel.action"));  //$NON-NLS-1$
	
	private final String label;

	private DialogChoice(String label) { this.label = label; }

	public boolean isContinue() { return this == CONTINUE; }

	@Override
	public String toString() { return label; }
}
