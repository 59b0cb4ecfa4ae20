/*
 * Event-thread task that puts the default cursor back on the graph of the worker's action.
 */
package com.zendeno.frontend.view.graph;

import java.awt.Cursor;

class CursorResetTask implements Runnable {
	
	final ActionWorker worker;
	
	CursorResetTask(ActionWorker worker) {
		this.worker = worker;
	}
	
	public void run() {
		worker.action.graph.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
}
