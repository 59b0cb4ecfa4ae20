/*
 * Counts outstanding work under a single monitor. increment and decrement change the count,
 * decrement wakes waiters when it reaches zero, reset forces zero and wakes them, and awaitZero
 * blocks while the count is positive.
 */
package com.zendeno.core.analysis;

import com.welneria.framework.classfile.MutableInt;

public class CounterLatch {

	private final MutableInt lock = new MutableInt();

	public void decrement() {
		synchronized (lock) {
			lock.decrement();
			if (lock.getValue() == 0) {
				lock.notifyAll();
			}
		}
	}

	public void increment() {
		synchronized (lock) {
			lock.increment();
		}
	}

	public void reset() {
		synchronized (lock) {
			lock.setValue(0);
			lock.notifyAll();
		}
	}

	public void awaitZero() {
		synchronized (lock) {
			while (lock.getValue() > 0) {
				try {
					// The 5-second timeout makes the loop recheck the count; an interrupt is
					// printed and waiting continues.
					lock.wait(5 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
