/*
 * A menu entry for one undoable edit. Choosing it passes the edit to the history's recordEdit,
 * which then refreshes the enabled state of the undo and redo actions.
 */
package com.welneria.framework.gui.undo.action;

import com.welneria.framework.gui.undo2.UndoHistory;
import com.welneria.framework.gui.undo2.UndoableChange;

import java.awt.event.ActionEvent;

public class UndoEditAction<I extends UndoableChange> extends EditAction<I> {

	public UndoEditAction(I edit, UndoHistory<I> manager) {
		super(edit, manager);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		newToggleButton().recordEdit(getEdit());
	}
}
