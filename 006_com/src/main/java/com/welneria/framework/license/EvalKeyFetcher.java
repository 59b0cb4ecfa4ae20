/*
 * Callable wrapper that fetches an evaluation key through LicensePanel.fetchEvalKey, so
 * WaitDialogs.runWaiting can run it behind a wait dialog.
 */
package com.welneria.framework.license;

import java.util.concurrent.Callable;

class EvalKeyFetcher implements Callable {
	final LicensePanel panel;

	EvalKeyFetcher(LicensePanel panel) {
		this.panel = panel;
	}

	public String fetchKey() throws Exception {
		return panel.fetchEvalKey();
	}

	@Override
	public Object call() throws Exception {
		return fetchKey();
	}
}
