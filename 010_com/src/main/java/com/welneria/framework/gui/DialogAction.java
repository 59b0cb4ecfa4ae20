package com.welneria.framework.gui;

/** Choice between discarding changes and cancelling. */
public enum DialogAction {

	/** Discard the current value(s). */
	DISCARD(Messages.getString("discard.action")),

	/** Cancel. */
	CANCEL(Messages.getString("cancel.action"));

	private final String label;

	/**
	 * The label is looked up once, when the enum class is first loaded.
	 */
	private DialogAction(String label) {
		this.label = label;
	}

	/**
	 * Indicates this action to discard the changed value(s)
	 * @return true if discarding changed value(s)
	 */
	public boolean isDiscard() {
		return this == DISCARD;
	}

	/** Display label. */
	@Override
	public String toString() {
		// Returns the label so the constants can be shown directly in lists and combo boxes.
		return label;
	}

}
