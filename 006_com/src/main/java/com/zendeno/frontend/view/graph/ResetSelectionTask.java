/*
 * Event-thread task that restores selection colors and empties the selection without a repaint.
 */
package com.zendeno.frontend.view.graph;

class ResetSelectionTask implements Runnable {
		
	final GraphView view;
	
	ResetSelectionTask(GraphView view) {
		this.view = view;
	}
	
	public void run() {
		view.resetSelection(false);
	}
}
