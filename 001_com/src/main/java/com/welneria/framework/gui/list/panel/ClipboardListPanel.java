package com.welneria.framework.gui.list.panel;

import java.awt.Component;

/**
 * A list editor that can also add rows from the clipboard's contents.
 */
@SuppressWarnings("serial")
public abstract class ClipboardListPanel<E> extends ListPanel<E> {

	protected ClipboardListPanel(Component parentComponent) {
		super(parentComponent);
	}

	/** Adds the rows read from the clipboard. */
	public abstract void copyFromClipboard();

	/** The tooltip of the copy action: what is read from the clipboard. */
	public abstract String getCopyFromClipboardDescription();
}
