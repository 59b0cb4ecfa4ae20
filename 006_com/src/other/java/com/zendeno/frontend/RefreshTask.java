/*
 * When run, calls the owning controller's closeStream and nothing else.
 */
package com.zendeno.frontend;

class RefreshTask implements Runnable {
	final ProfilingSessionController owner;
	RefreshTask(ProfilingSessionController owner){
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.closeStream();
	}
}
