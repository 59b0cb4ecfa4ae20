/*
 * Event-thread task that repaints the view's canvas after a LayoutTask has finished.
 */
package com.zendeno.frontend.view.graph;

class LayoutFinishTask implements Runnable {
	
	final LayoutTask task;
	
	LayoutFinishTask(LayoutTask task) {
		this.task = task;
	}
	
	public void run() {
		task.view.canvas.updateView();
	}
	
}
