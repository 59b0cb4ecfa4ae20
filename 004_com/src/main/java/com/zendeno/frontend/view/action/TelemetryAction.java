/*
 * Toolbar action for a probe's telemetries tab. It sets a localized label and icon, creates a
 * ProbeTelemetriesView, and returns true from getGroupSize, which the base class defaults to
 * false.
 */
package com.zendeno.frontend.view.action;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.probe.ui.ProbeContainerPanel;
import com.zendeno.frontend.probe.ui.ProbeDescriptor;
import com.zendeno.frontend.probe.ui.ProbeTab;
import com.zendeno.frontend.view.telemetry.ProbeTelemetriesView;

import javax.swing.Icon;

public class TelemetryAction extends ProbeAction {
	private static final Icon icon = FrontendUtil.loadImage("telemetry_16.png");
	private static final String viewName = "telemetryView";

	public TelemetryAction(ProbeDescriptor context) {

		super(context, viewName);
		putValue(NAME, FrontendMessages.getMessage("probe.telemetries.action"));
		putValue(SMALL_ICON, icon);
	}

	

	@Override
	public ProbeTab createView(ProbeContainerPanel container) {
		return new ProbeTelemetriesView(container);
	}



	@Override
	public boolean getGroupSize() {
		return true;
	}

}
