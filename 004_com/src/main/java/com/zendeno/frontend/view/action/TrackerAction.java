/*
 * Toolbar action for a probe's tracker tab. It sets a localized label and icon, creates a
 * TrackerView, and returns true from getGroupSize.
 */
package com.zendeno.frontend.view.action;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.probe.tracker.TrackerView;
import com.zendeno.frontend.probe.ui.ProbeContainerPanel;
import com.zendeno.frontend.probe.ui.ProbeDescriptor;
import com.zendeno.frontend.probe.ui.ProbeTab;

import javax.swing.Icon;

public class TrackerAction extends ProbeAction {
	/**
	 * Public so other code can reuse the loaded tracker icon.
	 */
	public static final Icon icon=FrontendUtil.loadImage("probe_tracker_16.png");
	private static final String viewName="trackerView";
	
	public TrackerAction(ProbeDescriptor descriptor) {
		super(descriptor, viewName);
		
		putValue(NAME, FrontendMessages.getMessage("probe.tracker.action"));
		putValue(SMALL_ICON, icon);
	}

	@Override
	public ProbeTab createView(ProbeContainerPanel container) {
		return new TrackerView(container);
	}

	@Override
	public boolean getGroupSize() {
		return true;
	}
	
}
