/*
 * Posted by StartProfilingTask after disconnecting; ends loading in the session view and then
 * resets it.
 */
package com.zendeno.frontend;

class NotifySettingsTask implements Runnable {
	final StartProfilingTask owner;
	NotifySettingsTask(StartProfilingTask owner){
		this.owner = owner;
	}

	@Override
	public void run() {
		SnapshotView snapshotView = this.owner.owner.mainWindow.getSessionView();
		snapshotView.endLoading();
		snapshotView.reset();
	}
}
