/*
 * Toolbar action for a probe's time line tab. It sets a localized label and icon, is marked as a
 * toggle, and creates a ProbeTimeLineView for the given container.
 */
package com.zendeno.frontend.view.action;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.probe.ui.ProbeContainerPanel;
import com.zendeno.frontend.probe.ui.ProbeDescriptor;
import com.zendeno.frontend.probe.ui.ProbeTab;
import com.zendeno.frontend.probetimeline.ProbeTimeLineView;

import javax.swing.Icon;

public class TimeLineAction extends ProbeAction {
	private static final Icon icon = FrontendUtil.loadImage("time_line_16.png"); 
	private static final String viewName = "timeLineView";

	public TimeLineAction(ProbeDescriptor descriptor) {
		
		super(descriptor,viewName);
		putValue(NAME, FrontendMessages.getMessage("probe.time.line.action"));
		putValue(SMALL_ICON, icon);			
	}


	@Override
	public boolean isToggle() {
		return true;
	}

	@Override
	public ProbeTab createView(ProbeContainerPanel container) {
		return new ProbeTimeLineView(container);
	}

	
}
