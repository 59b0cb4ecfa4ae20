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
		// Waits until the connection has handled the requests sent so far; detachBackend would drop the
		// connection's listener, and the task's refresh and export need the answers to their requests.
		this.owner.flushConnection();
		this.runnable.run();
	}
}
