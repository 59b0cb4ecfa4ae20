package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;
import com.welneria.framework.gui.SwingUtils;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * Deletes the char at the caret.
 */
public class DeleteAction extends BaseEditorAction {
	
	/**
	 * Deletes the character at the caret through DeleteCharTask. That task calls deleteChar on
	 * this action's editor.
	 */
	public DeleteAction(KeyMapEditor editor) {
		super(editor);
        putValue(NAME, "Delete");
        putValue(SMALL_ICON, SwingUtils.BLANK_ICON);
    }

    @Override
    protected String getShortcutName() {
        return "Delete";
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
    	// The deletion is queued with invokeLater, so it runs after the current event has been
    	// fully handled.
    	SwingUtilities.invokeLater(new DeleteCharTask(this));
	}

}
