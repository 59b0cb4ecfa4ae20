/*
 * Adapts a CancelableWorker to ProgressMonitor. reportProgress publishes one chunk to the worker,
 * at most once and only after WaitingWorker.THRESHOLD_MS. Cancellation is sent to the worker and
 * read back from it.
 */
package com.welneria.framework.gui;

import com.welneria.framework.j.ProgressMonitor;

import javax.swing.SwingWorker;

public class ThrottledProgress implements ProgressMonitor {

	public static abstract class CancelableWorker<T> extends SwingWorker<T, Boolean> {

		public void publishProgress() {
			publish(true);
		}

	}

	private final CancelableWorker<?> worker;
	private boolean reported = false;
	private long startTime = System.currentTimeMillis();

	public ThrottledProgress(CancelableWorker<?> worker) {
		this.worker = worker;
	}

	public void cancelWork() {
		worker.cancel(true);
	}

	public void reportProgress() {
		if (!reported) {
			// only publish once
			if (System.currentTimeMillis() - startTime > WaitingWorker.THRESHOLD_MS) {
				reported = true;
				worker.publishProgress();
			}
		}
	}

	@Override
	public boolean isCanceled() {
		return worker.isCancelled();
	}

}
