/*
 * Finishes setup after connecting: marks the owner connected and updates menus; unless a snapshot
 * is loading, it also refreshes views and starts the heartbeat and timers.
 */
package com.zendeno.frontend;

class InitializeSessionTask implements Runnable {
	final ProfilingSessionController owner;
	InitializeSessionTask(ProfilingSessionController owner){
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.onConnected();
		this.owner.mainWindow.updateMenus();
		if (!this.owner.snapshotLoading) {
			this.owner.refreshViews();
			this.owner.startHeartbeat();
			this.owner.startTimers();
		}

		this.owner.mainWindow.getSessionView().setActive(false);
	}
}
