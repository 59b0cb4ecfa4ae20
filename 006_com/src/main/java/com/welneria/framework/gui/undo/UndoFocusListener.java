/*
 * Discards the text field's undo history on focus loss, so undo covers only the edits made since
 * the field last gained focus.
 */
package com.welneria.framework.gui.undo;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class UndoFocusListener extends FocusAdapter {

	final UndoTextField textField;
    UndoFocusListener (UndoTextField textField) {
		this.textField = textField;
	}

	public void focusLost(FocusEvent e) {
	    textField.undoSupport.clearHistory();
	}

}
