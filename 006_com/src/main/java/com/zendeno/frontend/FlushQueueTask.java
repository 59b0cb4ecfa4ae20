/*
 * When run, asks the owning controller's main window to flush its queue.
 */
package com.zendeno.frontend;

class FlushQueueTask implements Runnable {
	final ProfilingSessionController owner;
	FlushQueueTask(ProfilingSessionController owner){
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.mainWindow.flushQueue();
	}
}
