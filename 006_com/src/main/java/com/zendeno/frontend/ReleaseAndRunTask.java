package com.zendeno.frontend;

/**
 * Releases the connection first and then runs the wrapped task; if release throws, the task does
 * not run.
 */
class ReleaseAndRunTask implements Runnable {
	final Runnable runnable;
	final ProfilingSessionController owner;
	ReleaseAndRunTask(ProfilingSessionController owner, Runnable runnable){
		this.owner = owner;
		this.runnable = runnable;
	}

	@Override
	public void run() {
		this.owner.connection.detachBackend();
		this.runnable.run();
	}
}
