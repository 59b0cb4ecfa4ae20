/*
 * Creates plain threads at two steps above normal priority, so NORM_PRIORITY + 2 = 7.
 */
package com.welneria.framework.gui;

import java.util.concurrent.ThreadFactory;

final class ExecutorThreadFactory implements ThreadFactory {
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r);
		t.setPriority(Thread.NORM_PRIORITY + 2);
		return t;
	}
}
