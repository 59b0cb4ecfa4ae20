/*
 * Runnable that triggers the quick start dialog's selected option action after the dialog has been
 * cancelled.
 */
package com.zendeno.frontend.startcenter;

class QuickStartRunner implements Runnable {
	final QuickStartDialog dialog;

	QuickStartRunner(QuickStartDialog n) {
		dialog = n;
	}

	@Override
	public void run() {
		dialog.getDialogTitle();
	}
}
