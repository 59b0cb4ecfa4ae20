/*
 * Timer task that stores the whole seconds since startTime in the owner's pendingCount, then has
 * UpdateElapsedTimeTask show it via invokeSafely.
 */
package com.zendeno.frontend;

import java.util.TimerTask;

class ElapsedTimeTask extends TimerTask {
	final long startTime;
	final ProfilingSessionController owner;
	ElapsedTimeTask(ProfilingSessionController owner, long startTime){
		this.owner = owner;
		this.startTime = startTime;
	}

	@Override
	public void run() {
		// Uses the planned time of this run, not the current clock, so a late run reports its
		// slot; 61500 ms after start truncates to 61.
		this.owner.pendingCount = (int)((this.scheduledExecutionTime() - this.startTime) / 1000L);
		FrontendUtil.invokeSafely(new UpdateElapsedTimeTask(this));
	}
}
