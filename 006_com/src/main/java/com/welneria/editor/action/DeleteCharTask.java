package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;

/**
 * Task for deleting char, using SwingUtilities.invokeLater().
 */
class DeleteCharTask implements Runnable {

	/**
	 * Only the action is held; its editor is read when run() executes, not when the task is
	 * queued.
	 */
	final DeleteAction action;
	
	/**
	 * Constructor
	 * @param action The parent action.
	 */
	DeleteCharTask(DeleteAction action) {
		this.action = action;
	}
	
	@Override
	public void run() {
        ((KeyMapEditor)action.getEditor()).deleteChar();
	}
	
}
