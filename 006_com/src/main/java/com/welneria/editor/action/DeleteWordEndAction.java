/*
 * Deletes from the caret to the end of the word through DeleteWordEndTask. That task calls
 * deleteWord on this action's editor.
 */
package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;
import com.welneria.framework.gui.SwingUtils;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * Deletes to word end from the caret.
 */
public class DeleteWordEndAction extends BaseEditorAction {
	
	public DeleteWordEndAction(KeyMapEditor editor) {
		super(editor);
        putValue(NAME, "Delete to Word End");
        putValue(SMALL_ICON, SwingUtils.BLANK_ICON);
    }

    @Override
    protected String getShortcutName() {
        return "Delete to Word End";
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
    	// The deletion is queued with invokeLater, so it runs after the current event has been
    	// fully handled.
    	SwingUtilities.invokeLater(new DeleteWordEndTask(this));
	}

}
