/*
 * Toolbar action for a probe's connection leaks tab. It shows a localized label and icon, is
 * marked as a toggle, and creates a ConnectionLeaksView for the given container.
 */
package com.zendeno.frontend.view.action;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.connectionleaks.ConnectionLeaksView;
import com.zendeno.frontend.probe.ui.ProbeContainerPanel;
import com.zendeno.frontend.probe.ui.ProbeDescriptor;
import com.zendeno.frontend.probe.ui.ProbeTab;

import javax.swing.Icon;

public class ConnectionLeaksAction extends ProbeAction {
	private static final Icon icon = FrontendUtil.loadImage("open_connections_16.png");
	/**
	 * Unlike the other actions, this view name is a readable phrase. ProbeAction also stores it as
	 * "buttonText".
	 */
	private static final String viewName = "Connection Leaks";

	public ConnectionLeaksAction(ProbeDescriptor descriptor) {
		super(descriptor, viewName);
		
		putValue(NAME, FrontendMessages.getMessage("probe.connection.leaks.action"));
		putValue(SMALL_ICON, icon);
	}


	@Override
	public boolean isToggle() {
		return true;
	}

	@Override
	public ProbeTab createView(ProbeContainerPanel container) {
		return new ConnectionLeaksView(container);
	}
	
}
