/*
 * Runs work as a SwingWorker that opens a cancelable, indeterminate wait dialog when a published
 * chunk arrives after THRESHOLD_MS. The embedded ThrottledProgress is what normally publishes that
 * chunk, so the dialog only appears if the work reports through getThrottledProgress() or
 * publishes itself. done() hides the dialog.
 */
package com.welneria.framework.gui;

import java.util.List;

/**
 * Shows a wait dialog if the work is still running after the threshold.
 */
public abstract class WaitingWorker<T> extends ThrottledProgress.CancelableWorker<T> {

	public static final long THRESHOLD_MS = 300;

	private long startTime = System.currentTimeMillis();

	private ThrottledProgress progress = new ThrottledProgress(this);
	private WaitDialog waitDialog;
	private String title;

	public WaitingWorker(String title) {
		this.title = title;
	}

	protected ThrottledProgress getThrottledProgress() {
		return progress;
	}

	@Override
	protected void process(List<Boolean> chunks) {
		// process runs on the event thread. The open check stops repeated chunks from stacking
		// dialogs, and a cancelled worker never gets one.
		if (!progress.isCanceled() && (waitDialog == null || !waitDialog.isOpen())) {
			if (System.currentTimeMillis() - startTime > THRESHOLD_MS) {
				showWaitDialog();
			}
		}
	}

	@Override
	protected void done() {
		if (waitDialog != null && waitDialog.isVisible()) {
			waitDialog.setVisible(false);
		}
	}

	private void showWaitDialog() {
		waitDialog = new WaitDialog(BaseFrame.getCurrentWindow(), Messages.getString("please.wait.title"), false,
				title, null, true, null, null);
		waitDialog.setProgressIndeterminate(true);
		waitDialog.setCancelable(true);
		waitDialog.setVisible(true);
		// Cancel in the dialog cancels the worker with interruption.
		waitDialog.setCancelAction(progress::cancelWork);
	}

}
