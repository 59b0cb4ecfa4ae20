/*
 * Shows the controller's pendingCount as elapsed seconds on the status bar; it reads the value
 * when it runs, so a later timer tick may already have changed it.
 */
package com.zendeno.frontend;

class UpdateElapsedTimeTask implements Runnable {
	final ElapsedTimeTask task;
	UpdateElapsedTimeTask(ElapsedTimeTask task){
		this.task = task;
	}

	@Override
	public void run() {
		task.owner.mainWindow.getStatusBar().setElapsedTime(this.task.owner.pendingCount);
	}
}
