package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;

/**
 * Task for deleting to word end, using SwingUtilities.invokeLater().
 */
class DeleteWordEndTask implements Runnable {

	/**
	 * The editor is resolved when run() executes, which is after the action's event has been
	 * handled.
	 */
	final DeleteWordEndAction action;
	
	/**
	 * Constructor
	 * @param action The parent action.
	 */
	DeleteWordEndTask(DeleteWordEndAction action) {
		this.action = action;
	}
	
	@Override
	public void run() {
        ((KeyMapEditor)action.getEditor()).deleteWord();
	}
	
}
