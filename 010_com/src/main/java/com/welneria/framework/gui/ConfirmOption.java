/*
 * Three confirmation choices whose toString returns a label read from Messages when the enum
 * initializes.
 */
package com.welneria.framework.gui;

public enum ConfirmOption {
	YES(Messages.getString("yes.action")), NO(Messages.getString("no.action")), CANCEL(Messages.getString("cancel.action"));

	private final String label;

	private ConfirmOption(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
