/*
 * Deletes the caret's line through DeleteLineTask. That task calls deleteLine on this action's
 * editor.
 */
package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;
import com.welneria.framework.gui.SwingUtils;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * Deletes the line at the caret.
 */
public class DeleteLineAction extends BaseEditorAction {
	
	public DeleteLineAction(KeyMapEditor editor) {
		super(editor);
        putValue(NAME, "Delete Current Line");
        putValue(SMALL_ICON, SwingUtils.BLANK_ICON);
    }

    @Override
    protected String getShortcutName() {
        return "Delete Current Line";
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
    	// The deletion is queued with invokeLater, so it runs after the current event has been
    	// fully handled.
    	SwingUtilities.invokeLater(new DeleteLineTask(this));
	}

}
