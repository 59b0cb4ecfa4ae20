/*
 * Base undoable edit whose default never merges with a following edit and applies nothing to a
 * context.
 */
package com.welneria.framework.gui.undo;

import com.welneria.framework.gui.history.EditContext;

import javax.swing.undo.AbstractUndoableEdit;

public class ChangeEdit extends AbstractUndoableEdit {

	public <I extends ChangeEdit> boolean mergeWith(I edit) {
		return false;
	}
	
	public void applyTo(EditContext context) {
	}
	
}
