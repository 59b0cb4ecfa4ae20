/*
 * A toolbar action bound to one recorded edit and the history holding it, and labelled with the
 * edit's presentation name; subclasses decide in actionPerformed what choosing it does.
 */
package com.welneria.framework.gui.undo.action;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.undo2.UndoHistory;
import com.welneria.framework.gui.undo2.UndoableChange;

public abstract class EditAction<I extends UndoableChange> extends ToolbarAction {
	private I edit;
	private UndoHistory<I> manager;

	public EditAction(I edit, UndoHistory<I> manager) {
		this.edit = edit;
		this.manager = manager;
		setName4(edit.getPresentationName());
	}

	protected I getEdit() {
		return edit;
	}

	/**
	 * Returns the history passed to the constructor; nothing new is created.
	 */
	protected UndoHistory<I> newToggleButton() {
		return manager;
	}
}
