package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;

/**
 * Task for deleting line, using SwingUtilities.invokeLater().
 */
class DeleteLineTask implements Runnable {

	/**
	 * The editor is fetched through the action at run time rather than captured at queue time.
	 */
	final DeleteLineAction action;
	
	/**
	 * Constructor
	 * @param action The parent action.
	 */
	DeleteLineTask(DeleteLineAction action) {
		this.action = action;
	}
	
	@Override
	public void run() {
        ((KeyMapEditor)action.getEditor()).deleteLine();
	}
	
}
