/*
 * The base undoable edit for the undo history: by default it never merges with a later change, and
 * applyChange ignores the scope; subclasses may override both.
 */
package com.welneria.framework.gui.undo2;

import com.welneria.framework.gui.undo.EditScope;

import javax.swing.undo.AbstractUndoableEdit;

public class UndoableChange extends AbstractUndoableEdit {

	public <I extends UndoableChange> boolean canMerge(I other) {
		return false;
	}

	public void applyChange(EditScope changes) {
	}
}
