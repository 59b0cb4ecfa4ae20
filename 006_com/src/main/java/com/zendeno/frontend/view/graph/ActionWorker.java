/*
 * Background thread that runs a graph action's layout work off the event thread, then queues a
 * task that restores the default cursor on the event thread.
 */
package com.zendeno.frontend.view.graph;

import javax.swing.SwingUtilities;

class ActionWorker extends Thread {

	final BackgroundGraphAction action;
	
	ActionWorker(BackgroundGraphAction action) {
		this.action = action;
	}
		
	public void run() {
		// runs outside the EDT
		action.graph.runLayoutAction(action);
		SwingUtilities.invokeLater(new CursorResetTask(this));
	}

}
