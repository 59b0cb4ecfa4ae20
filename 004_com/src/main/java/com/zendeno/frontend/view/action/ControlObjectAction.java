/*
 * Toggle action whose label and icon come from the probe descriptor itself. It delegates tab
 * creation to the configuration of the container it is given.
 */
package com.zendeno.frontend.view.action;

import com.zendeno.frontend.probe.ui.ProbeContainerPanel;
import com.zendeno.frontend.probe.ui.ProbeDescriptor;
import com.zendeno.frontend.probe.ui.ProbeTab;

public class ControlObjectAction extends ProbeAction {
	
	private static final String viewName="controlObjectView";
	
	public ControlObjectAction(ProbeDescriptor descriptor) {
		super(descriptor,viewName);
		putValue(NAME, descriptor.getShortName());
		putValue(SMALL_ICON, descriptor.getIcon());
	}

	@Override
	public ProbeTab createView(ProbeContainerPanel container) {
		return container.getConfig().createView(container);
	}
	
	@Override
	public boolean isToggle() {
		return true;
	}

}
