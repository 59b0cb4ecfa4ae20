/*
 * Timer task that, on every tick, asks the controller for thread, monitor and heap usage data for
 * each requested view, and for total heap usage and the live memory views only on every
 * recordScale-th tick.
 */
package com.zendeno.frontend;

import com.zendeno.frontend.views.LiveMemoryView;

import java.util.TimerTask;

class ThreadsRefreshTask extends TimerTask {
	/**
	 * Counts runs of this task; starting at 0, the first run sees 1. recordScale must be non-zero,
	 * as the modulo below would throw.
	 */
	int tickCount = 0;
	final ProfilingSessionController owner;
	ThreadsRefreshTask(ProfilingSessionController owner){
		this.owner = owner;
	}

	@Override
	public void run() {
		++this.tickCount;
		// the heavier views are only refreshed on every recordScale-th tick
		boolean fullRefresh = this.tickCount % this.owner.recordScale == 0;
		if (this.owner.isViewRequested("threads")) {
			this.owner.requestThreadDescriptions();
		}

		if (this.owner.isViewRequested("monitorCurrent")) {
			this.owner.requestMonitorUsageCurrent();
		}

		if (this.owner.isViewRequested("monitorHistory")) {
			this.owner.requestMonitorUsageHistory();
		}

		if (this.owner.isViewRequested("heapUsage")) {
			this.owner.requestHeapUsage();
		}

		// With recordScale 5, ticks 5, 10 and 15 request total heap usage; ticks 1 to 4 do not.
		if (this.owner.isViewRequested("allObjects") && fullRefresh) {
			this.owner.requestTotalHeapUsage();
		}

		if (this.owner.isViewRequested("allocations") && fullRefresh) {
			((LiveMemoryView)this.owner.mainWindow.getSessionView().findSection(LiveMemoryView.class)).refreshShowingViews();
		}

	}
}
