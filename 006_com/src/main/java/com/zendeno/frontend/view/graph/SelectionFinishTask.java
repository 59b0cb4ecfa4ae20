/*
 * Event-thread task that repaints the view's canvas after a SelectionLayoutTask.
 */
package com.zendeno.frontend.view.graph;

class SelectionFinishTask implements Runnable {
	
	final SelectionLayoutTask task;
	
	SelectionFinishTask(SelectionLayoutTask task) {
		this.task = task;
	}
	
	public void run() {
		task.view.canvas.updateView();
	}
	
}
