/*
 * Counts outstanding units of work so that a thread can block until all are done. acquire
 * increments, release decrements and wakes waiters at zero, and awaitIdle waits on the same lock.
 */
package com.zendeno.core.communication;

import com.welneria.framework.util.Counter;

public class WorkTracker {

	private final Counter counter = new Counter();

	public void release() {
		synchronized (counter) {
			counter.decrement();
			if (counter.get() == 0) {
				counter.notifyAll();
			}
		}
	}

	public void acquire() {
		synchronized (counter) {
			counter.increment();
		}
	}
	
	/**
	 * Waits until all acquired work has been released.
	 */
	public void awaitIdle() {
		synchronized (counter) {
			while (counter.get() > 0) {
				try {
					// The 5 second timeout rechecks the count even without a notify; an interrupt
					// is printed and waiting continues.
					counter.wait(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
