/*
 * A menu entry for one redoable edit. Choosing it hands the edit to the history's recordRedoEdit,
 * which then refreshes the enabled state of the undo and redo actions.
 */
package com.welneria.framework.gui.undo.action;

import com.welneria.framework.gui.undo2.UndoHistory;
import com.welneria.framework.gui.undo2.UndoableChange;

import java.awt.event.ActionEvent;

public class RedoEditAction<I extends UndoableChange> extends EditAction<I>  {

	public RedoEditAction(I edit, UndoHistory<I> manager) {
		super(edit, manager);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		newToggleButton().recordRedoEdit(getEdit());
	}
}
