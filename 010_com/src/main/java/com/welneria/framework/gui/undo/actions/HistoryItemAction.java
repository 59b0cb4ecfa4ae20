/*
 * Toolbar action for one edit in an undo history, named after the edit's presentation name, that
 * keeps the edit and the history for subclasses to act on.
 */
package com.welneria.framework.gui.undo.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.undo.ChangeEdit;
import com.welneria.framework.gui.undo.UndoHistory;

public abstract class HistoryItemAction<I extends ChangeEdit> extends ToolbarAction {

	private I edit;
	private UndoHistory<I> history;

	public HistoryItemAction(I edit, UndoHistory<I> history) {
		this.edit = edit;
		this.history = history;
		setActionName(edit.getPresentationName());
	}
	
	protected I getEdit() {
		return edit;
	}
	
	protected UndoHistory<I> createToggleButtonBase() {
		return history;
	}

}
