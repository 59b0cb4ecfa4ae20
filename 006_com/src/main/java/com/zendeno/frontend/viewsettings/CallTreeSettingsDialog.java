/*
 * Call tree variant of AbstractNodeSettings: it supplies the session's invocation view as the
 * Metric to edit, turns on the inherent-time and threshold rows, and sets its own title and help
 * key.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.session.view.Metric;
import com.zendeno.frontend.FrontendFrame;

public class CallTreeSettingsDialog extends AbstractNodeSettings {
	public CallTreeSettingsDialog(FrontendFrame host) {
		super(host);
	}

	@Override
	protected void layoutContent() {
		super.layoutContent();
		setTitle("Call Tree View Settings");
	}

	@Override
	protected Metric getNodeSettings() {
		// Fetched from the session on every call rather than cached, so it always reflects the
		// session's current invocation view.
		return ((FrontendFrame)getSettingsHost()).getSession2().getInvocationView();
	}

	@Override
	protected boolean showsInherentTime() {
		return true;
	}

	@Override
	protected boolean showsThresholdRow() {
		return true;
	}

	@Override
	protected String getHelpKey() {
		return VIEW_KEY;
	}

	private static final String VIEW_KEY = "zendeno.views.cpu.invocation.settings";
}
